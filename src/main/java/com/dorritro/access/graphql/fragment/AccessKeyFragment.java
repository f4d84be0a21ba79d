/*
 * Holds one AccessKey object from a GraphQL response as an immutable Java value, and converts
 * between that value and the response reader and writer. Mapper.map reads each field through
 * ResponseReader in the order of $responseFields, hands nested objects to the Property, Timetable
 * and AccessPointEventsByAccessKeyId mappers, and turns enum strings into enum constants with
 * safeValueOf. The constructors then reject null in every field the schema marks as required.
 * marshaller() walks the same $responseFields indexes to write the value back out. The nested
 * classes follow the same read, construct and write pattern, and every class caches its toString
 * and hashCode results.
 */
package com.dorritro.access.graphql.fragment;

import com.apollographql.apollo.api.GraphqlFragment;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.ResponseWriter;
import com.apollographql.apollo.api.internal.Utils;
import com.dorritro.access.graphql.type.AccessFrequency;
import com.dorritro.access.graphql.type.AccessKeyActivationStatus;
import com.dorritro.access.graphql.type.AccessKeyType;
import com.dorritro.access.graphql.type.CustomType;
import com.dorritro.access.graphql.type.TimetableRuleType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Instances are built either by Mapper from a response or directly through the constructor, and
 * are written back out through marshaller().
 */
public class AccessKeyFragment implements GraphqlFragment {
  /**
   * The selection set here must list the same fields as $responseFields. Adding or removing a
   * field means changing this text, the array, the field, the constructor, the accessor,
   * Mapper.map, marshaller, equals, hashCode and toString together.
   */
  public static final String FRAGMENT_DEFINITION = "fragment AccessKeyFragment on AccessKey {\n"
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
      + "}";

  /**
   * Mapper and marshaller address entries only by position, so reordering this array silently
   * pairs values with the wrong field. The boolean argument marks a field as optional. It is true
   * only for activatesAt, expiresAt, revokedAt and timetable, which are exactly the fields the
   * constructor leaves unchecked. The ID and DATETIME custom types make readCustomType and
   * writeCustom convert those values between the response and String or DateTime.
   */
  final static ResponseField[] $responseFields = {
      ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("accessKeyId", "accessKeyId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("accessFrequency", "accessFrequency", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("activatesAt", "activatesAt", null, true, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("activationStatus", "activationStatus", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("expiresAt", "expiresAt", null, true, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("revokedAt", "revokedAt", null, true, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("propertyId", "propertyId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("type", "type", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forObject("property", "property", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("timetable", "timetable", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forList("accessPointEventsByAccessKeyId", "accessPointEventsByAccessKeyId", null, false, Collections.<ResponseField.Condition>emptyList())
  };

  /**
   * Lists "AccessKey" as the only type name this fragment may be applied to, matching the "on
   * AccessKey" clause of FRAGMENT_DEFINITION.
   */
  public static final List<String> POSSIBLE_TYPES = Collections.unmodifiableList(Arrays.asList(new String[]{"AccessKey"}));

  final String __typename;

  final String accessKeyId;

  /**
   * Held as an enum, not as the raw response string. Mapper converts the string with safeValueOf,
   * and marshaller turns it back with rawValue().
   */
  final AccessFrequency accessFrequency;

  /**
   * Optional in the schema, so this field may be null. It is compared and hashed with explicit
   * null checks.
   */
  final DateTime activatesAt;

  final AccessKeyActivationStatus activationStatus;

  final DateTime expiresAt;

  final DateTime revokedAt;

  final String propertyId;

  final AccessKeyType type;

  /**
   * Required object, read by Property.Mapper and written through Property.marshaller().
   */
  final Property property;

  /**
   * The only optional list: null means the response carried no timetable, which is different from
   * an empty list.
   */
  final List<Timetable> timetable;

  /**
   * Required, so it is never null, but it may be empty when the key has no events.
   */
  final List<AccessPointEventsByAccessKeyId> accessPointEventsByAccessKeyId;

  public AccessKeyFragment(String __typename, String accessKeyId,
      AccessFrequency accessFrequency, DateTime activatesAt,
      AccessKeyActivationStatus activationStatus, DateTime expiresAt,
      DateTime revokedAt, String propertyId, AccessKeyType type,
      Property property, List<Timetable> timetable,
      List<AccessPointEventsByAccessKeyId> accessPointEventsByAccessKeyId) {
    // Each checkNotNull throws a NullPointerException that carries the given message. A response
    // missing any required field therefore fails here rather than later in equals or hashCode,
    // which call methods on these fields directly.
    this.__typename = Utils.checkNotNull(__typename, "__typename == null");
    this.accessKeyId = Utils.checkNotNull(accessKeyId, "accessKeyId == null");
    this.accessFrequency = Utils.checkNotNull(accessFrequency, "accessFrequency == null");
    // Optional fields are stored without a null check. The same applies to expiresAt, revokedAt
    // and timetable below.
    this.activatesAt = activatesAt;
    this.activationStatus = Utils.checkNotNull(activationStatus, "activationStatus == null");
    this.expiresAt = expiresAt;
    this.revokedAt = revokedAt;
    this.propertyId = Utils.checkNotNull(propertyId, "propertyId == null");
    this.type = Utils.checkNotNull(type, "type == null");
    this.property = Utils.checkNotNull(property, "property == null");
    this.timetable = timetable;
    this.accessPointEventsByAccessKeyId = Utils.checkNotNull(accessPointEventsByAccessKeyId, "accessPointEventsByAccessKeyId == null");
  }

  public String __typename() {
    return this.__typename;
  }

  public String accessKeyId() {
    return this.accessKeyId;
  }

  public AccessFrequency accessFrequency() {
    return this.accessFrequency;
  }

  public DateTime activatesAt() {
    return this.activatesAt;
  }

  public AccessKeyActivationStatus activationStatus() {
    return this.activationStatus;
  }

  public DateTime expiresAt() {
    return this.expiresAt;
  }

  public DateTime revokedAt() {
    return this.revokedAt;
  }

  public String propertyId() {
    return this.propertyId;
  }

  public AccessKeyType type() {
    return this.type;
  }

  public Property property() {
    return this.property;
  }

  /**
   * May return null; callers must check before iterating.
   */
  public List<Timetable> timetable() {
    return this.timetable;
  }

  public List<AccessPointEventsByAccessKeyId> accessPointEventsByAccessKeyId() {
    return this.accessPointEventsByAccessKeyId;
  }

  @Override
  public ResponseFieldMarshaller marshaller() {
    // A new marshaller is created on every call, and it reads the final fields only when marshal
    // runs.
    return new ResponseFieldMarshaller() {
      @Override
      public void marshal(ResponseWriter writer) {
        writer.writeString($responseFields[0], __typename);
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], accessKeyId);
        // rawValue() writes the enum's wire string, so a value read through safeValueOf is written
        // back as a string again.
        writer.writeString($responseFields[2], accessFrequency.rawValue());
        // writeCustom receives the DateTime, which may be null for this optional field.
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], activatesAt);
        writer.writeString($responseFields[4], activationStatus.rawValue());
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[5], expiresAt);
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[6], revokedAt);
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[7], propertyId);
        writer.writeString($responseFields[8], type.rawValue());
        // The nested object writes its own fields through the marshaller it supplies.
        writer.writeObject($responseFields[9], property.marshaller());
        // The ListWriter is called with the list passed here. The raw List must be cast back to
        // the element type because the writer interface is not generic.
        writer.writeList($responseFields[10], timetable, new ResponseWriter.ListWriter() {
          @Override
          public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
            for (Timetable $item : (List<Timetable>) items) {
              listItemWriter.writeObject($item.marshaller());
            }
          }
        });
        // Uses the same per-item delegation as the timetable list, writing each event object
        // through its own marshaller.
        writer.writeList($responseFields[11], accessPointEventsByAccessKeyId, new ResponseWriter.ListWriter() {
          @Override
          public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
            for (AccessPointEventsByAccessKeyId $item : (List<AccessPointEventsByAccessKeyId>) items) {
              listItemWriter.writeObject($item.marshaller());
            }
          }
        });
      }
    };
  }

  @Override
  public String toString() {
    // The text is built on the first call and then reused, so later changes inside the referenced
    // lists do not appear in it. Concurrent first calls may each build the string; the volatile
    // field makes a stored result visible to other threads.
    if ($toString == null) {
      $toString = "AccessKeyFragment{"
        + "__typename=" + __typename + ", "
        + "accessKeyId=" + accessKeyId + ", "
        + "accessFrequency=" + accessFrequency + ", "
        + "activatesAt=" + activatesAt + ", "
        + "activationStatus=" + activationStatus + ", "
        + "expiresAt=" + expiresAt + ", "
        + "revokedAt=" + revokedAt + ", "
        + "propertyId=" + propertyId + ", "
        + "type=" + type + ", "
        + "property=" + property + ", "
        + "timetable=" + timetable + ", "
        + "accessPointEventsByAccessKeyId=" + accessPointEventsByAccessKeyId
        + "}";
    }
    return $toString;
  }

  @Override
  public boolean equals(Object o) {
    // The identity shortcut skips all field comparisons when an instance is compared with itself.
    if (o == this) {
      return true;
    }
    if (o instanceof AccessKeyFragment) {
      AccessKeyFragment that = (AccessKeyFragment) o;
      // Only the four optional fields get null-aware comparisons. Every other field is guaranteed
      // non-null by the constructor, so calling equals on it directly cannot throw.
      return this.__typename.equals(that.__typename)
       && this.accessKeyId.equals(that.accessKeyId)
       && this.accessFrequency.equals(that.accessFrequency)
       && (this.activatesAt == null ? that.activatesAt == null : this.activatesAt.equals(that.activatesAt))
       && this.activationStatus.equals(that.activationStatus)
       && (this.expiresAt == null ? that.expiresAt == null : this.expiresAt.equals(that.expiresAt))
       && (this.revokedAt == null ? that.revokedAt == null : this.revokedAt.equals(that.revokedAt))
       && this.propertyId.equals(that.propertyId)
       && this.type.equals(that.type)
       && this.property.equals(that.property)
       && (this.timetable == null ? that.timetable == null : this.timetable.equals(that.timetable))
       && this.accessPointEventsByAccessKeyId.equals(that.accessPointEventsByAccessKeyId);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Before each field, the hash is multiplied by 1000003 and then XORed with that field's hash;
    // a null optional field contributes 0. Int arithmetic wraps on overflow. For example, h = 1
    // becomes 1000003 after the first multiply, and if the XOR leaves it there, the second
    // multiply gives 1000006000009, which wraps to -721379959.
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= __typename.hashCode();
      h *= 1000003;
      h ^= accessKeyId.hashCode();
      h *= 1000003;
      h ^= accessFrequency.hashCode();
      h *= 1000003;
      h ^= (activatesAt == null) ? 0 : activatesAt.hashCode();
      h *= 1000003;
      h ^= activationStatus.hashCode();
      h *= 1000003;
      h ^= (expiresAt == null) ? 0 : expiresAt.hashCode();
      h *= 1000003;
      h ^= (revokedAt == null) ? 0 : revokedAt.hashCode();
      h *= 1000003;
      h ^= propertyId.hashCode();
      h *= 1000003;
      h ^= type.hashCode();
      h *= 1000003;
      h ^= property.hashCode();
      h *= 1000003;
      h ^= (timetable == null) ? 0 : timetable.hashCode();
      h *= 1000003;
      h ^= accessPointEventsByAccessKeyId.hashCode();
      // The value is stored before the flag is set, so a thread that sees the flag as true also
      // finds the computed value.
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  /**
   * Transient keeps the cached text out of serialized form. Volatile makes a value written by one
   * thread visible to others.
   */
  private transient volatile String $toString;

  private transient volatile int $hashCode;

  /**
   * A separate flag is needed because 0 is a legitimate hash result, so $hashCode == 0 cannot mean
   * "not computed yet".
   */
  private transient volatile boolean $hashCodeMemoized;

  /**
   * Turns a ResponseReader positioned on an AccessKey object into an AccessKeyFragment. One
   * instance of each nested mapper is created here and reused on every map call.
   */
  public static final class Mapper implements ResponseFieldMapper<AccessKeyFragment> {
    final Property.Mapper propertyFieldMapper = new Property.Mapper();

    final Timetable.Mapper timetableFieldMapper = new Timetable.Mapper();

    final AccessPointEventsByAccessKeyId.Mapper accessPointEventsByAccessKeyIdFieldMapper = new AccessPointEventsByAccessKeyId.Mapper();

    @Override
    public AccessKeyFragment map(ResponseReader reader) {
      // Fields are read in the same index order as $responseFields, and each read uses the
      // ResponseField at that position.
      final String __typename = reader.readString($responseFields[0]);
      final String accessKeyId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
      final String accessFrequencyStr = reader.readString($responseFields[2]);
      // A null string yields a null enum, which the constructor then rejects. The ternary only
      // avoids calling safeValueOf with null.
      final AccessFrequency accessFrequency = accessFrequencyStr != null ? AccessFrequency.safeValueOf(accessFrequencyStr) : null;
      final DateTime activatesAt = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
      final String activationStatusStr = reader.readString($responseFields[4]);
      final AccessKeyActivationStatus activationStatus = activationStatusStr != null ? AccessKeyActivationStatus.safeValueOf(activationStatusStr) : null;
      final DateTime expiresAt = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[5]);
      final DateTime revokedAt = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[6]);
      // propertyId is also an ID custom type, so it is read as a String through the custom type
      // path rather than with readString.
      final String propertyId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[7]);
      final String typeStr = reader.readString($responseFields[8]);
      final AccessKeyType type = typeStr != null ? AccessKeyType.safeValueOf(typeStr) : null;
      // The ObjectReader callback hands the nested reader to the shared Property mapper.
      final Property property = reader.readObject($responseFields[9], new ResponseReader.ObjectReader<Property>() {
        @Override
        public Property read(ResponseReader reader) {
          return propertyFieldMapper.map(reader);
        }
      });
      // Each list item is read as an object and mapped by the Timetable mapper. A null timetable
      // result passes straight to the constructor, which accepts it.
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
      // Same item-by-item mapping as timetable. A null result here is rejected by the constructor
      // because this list is required.
      final List<AccessPointEventsByAccessKeyId> accessPointEventsByAccessKeyId = reader.readList($responseFields[11], new ResponseReader.ListReader<AccessPointEventsByAccessKeyId>() {
        @Override
        public AccessPointEventsByAccessKeyId read(ResponseReader.ListItemReader listItemReader) {
          return listItemReader.readObject(new ResponseReader.ObjectReader<AccessPointEventsByAccessKeyId>() {
            @Override
            public AccessPointEventsByAccessKeyId read(ResponseReader reader) {
              return accessPointEventsByAccessKeyIdFieldMapper.map(reader);
            }
          });
        }
      });
      // All null checks for required fields run here, so a response missing any of them ends map
      // with a NullPointerException.
      return new AccessKeyFragment(__typename, accessKeyId, accessFrequency, activatesAt, activationStatus, expiresAt, revokedAt, propertyId, type, property, timetable, accessPointEventsByAccessKeyId);
    }
  }

  /**
   * One entry of the key's timetable: a list of day integers, a start and an end kept as the
   * strings received, and a rule type. No parsing or range checking of these values happens in
   * this class.
   */
  public static class Timetable {
    /**
     * All five entries are required, which matches the constructor checking every field.
     */
    final static ResponseField[] $responseFields = {
        ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forList("days", "days", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forString("start", "start", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forString("end", "end", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forString("type", "type", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    /**
     * The Integer values are kept exactly as read, with no validation of their range.
     */
    final List<Integer> days;

    final String start;

    final String end;

    final TimetableRuleType type;

    public Timetable(String __typename, List<Integer> days, String start,
        String end, TimetableRuleType type) {
      // Rejects null in every field, so equals and hashCode below can call methods on each field
      // without null checks.
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.days = Utils.checkNotNull(days, "days == null");
      this.start = Utils.checkNotNull(start, "start == null");
      this.end = Utils.checkNotNull(end, "end == null");
      this.type = Utils.checkNotNull(type, "type == null");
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

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // Each day is written with writeInt, matching readInt in Mapper.
          writer.writeList($responseFields[1], days, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (Integer $item : (List<Integer>) items) {
                listItemWriter.writeInt($item);
              }
            }
          });
          writer.writeString($responseFields[2], start);
          writer.writeString($responseFields[3], end);
          // The enum is written through rawValue(), reversing the safeValueOf conversion done in
          // Mapper.
          writer.writeString($responseFields[4], type.rawValue());
        }
      };
    }

    @Override
    public String toString() {
      // Builds the text on first use and caches it, the same way as the outer class.
      if ($toString == null) {
        $toString = "Timetable{"
          + "__typename=" + __typename + ", "
          + "days=" + days + ", "
          + "start=" + start + ", "
          + "end=" + end + ", "
          + "type=" + type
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
        // Direct comparisons are used for every field because the constructor guarantees that none
        // of them is null.
        return this.__typename.equals(that.__typename)
         && this.days.equals(that.days)
         && this.start.equals(that.start)
         && this.end.equals(that.end)
         && this.type.equals(that.type);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Uses the same multiply-by-1000003-then-XOR scheme as the outer class, over five fields.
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
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Stateless mapper; it holds no nested mappers because Timetable contains only scalars and a
     * scalar list.
     */
    public static final class Mapper implements ResponseFieldMapper<Timetable> {
      @Override
      public Timetable map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Each list item is read as an int and boxed to Integer.
        final List<Integer> days = reader.readList($responseFields[1], new ResponseReader.ListReader<Integer>() {
          @Override
          public Integer read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readInt();
          }
        });
        final String start = reader.readString($responseFields[2]);
        final String end = reader.readString($responseFields[3]);
        final String typeStr = reader.readString($responseFields[4]);
        // A null or missing type string becomes null, and the constructor then throws.
        final TimetableRuleType type = typeStr != null ? TimetableRuleType.safeValueOf(typeStr) : null;
        return new Timetable(__typename, days, start, end, type);
      }
    }
  }

  /**
   * The access key's property, reduced to its type name and a list of feature flag strings.
   */
  public static class Property {
    final static ResponseField[] $responseFields = {
        ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forList("featureFlags", "featureFlags", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final List<String> featureFlags;

    public Property(String __typename, List<String> featureFlags) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      // featureFlags must be non-null but may be empty. Its elements are stored as read.
      this.featureFlags = Utils.checkNotNull(featureFlags, "featureFlags == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public List<String> featureFlags() {
      return this.featureFlags;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          // Each flag is written with writeString, mirroring the readString calls in Mapper.
          writer.writeList($responseFields[1], featureFlags, new ResponseWriter.ListWriter() {
            @Override
            public void write(List items, ResponseWriter.ListItemWriter listItemWriter) {
              for (String $item : (List<String>) items) {
                listItemWriter.writeString($item);
              }
            }
          });
        }
      };
    }

    @Override
    public String toString() {
      // Caches the text on first call; later calls return the same string.
      if ($toString == null) {
        $toString = "Property{"
          + "__typename=" + __typename + ", "
          + "featureFlags=" + featureFlags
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
        // Both fields are non-null by construction, so each is compared directly.
        return this.__typename.equals(that.__typename)
         && this.featureFlags.equals(that.featureFlags);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Two-field version of the same hash scheme: (1 * 1000003 ^ typenameHash) * 1000003 ^
      // flagsHash, with int overflow wrapping.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= featureFlags.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Reads the type name and then the flag list; the constructor rejects a null for either.
     */
    public static final class Mapper implements ResponseFieldMapper<Property> {
      @Override
      public Property map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        // Each list element is read as a string by a callback that ignores any other structure.
        final List<String> featureFlags = reader.readList($responseFields[1], new ResponseReader.ListReader<String>() {
          @Override
          public String read(ResponseReader.ListItemReader listItemReader) {
            return listItemReader.readString();
          }
        });
        return new Property(__typename, featureFlags);
      }
    }
  }

  /**
   * One access-point event attached to the key. Its ids are ID custom types, startsAt and endsAt
   * are DateTimes, and state is kept as a plain string rather than an enum.
   */
  public static class AccessPointEventsByAccessKeyId {
    /**
     * endsAt is the only optional entry, and it is the only field the constructor leaves
     * unchecked.
     */
    final static ResponseField[] $responseFields = {
        ResponseField.forString("__typename", "__typename", null, false, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forCustomType("accessPointEventId", "accessPointEventId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forCustomType("accessPointId", "accessPointId", null, false, CustomType.ID, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forCustomType("endsAt", "endsAt", null, true, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forCustomType("startsAt", "startsAt", null, false, CustomType.DATETIME, Collections.<ResponseField.Condition>emptyList()),
        ResponseField.forString("state", "state", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final String __typename;

    final String accessPointEventId;

    final String accessPointId;

    /**
     * May be null when the response gives no end time.
     */
    final DateTime endsAt;

    final DateTime startsAt;

    /**
     * Stored as the raw response string, with no conversion to an enum and no checking of its
     * value.
     */
    final String state;

    public AccessPointEventsByAccessKeyId(String __typename,
        String accessPointEventId, String accessPointId, DateTime endsAt,
        DateTime startsAt, String state) {
      this.__typename = Utils.checkNotNull(__typename, "__typename == null");
      this.accessPointEventId = Utils.checkNotNull(accessPointEventId, "accessPointEventId == null");
      this.accessPointId = Utils.checkNotNull(accessPointId, "accessPointId == null");
      // Stored without a null check because it is optional; startsAt on the next line is required
      // and checked.
      this.endsAt = endsAt;
      this.startsAt = Utils.checkNotNull(startsAt, "startsAt == null");
      this.state = Utils.checkNotNull(state, "state == null");
    }

    public String __typename() {
      return this.__typename;
    }

    public String accessPointEventId() {
      return this.accessPointEventId;
    }

    public String accessPointId() {
      return this.accessPointId;
    }

    public DateTime endsAt() {
      return this.endsAt;
    }

    public DateTime startsAt() {
      return this.startsAt;
    }

    public String state() {
      return this.state;
    }

    public ResponseFieldMarshaller marshaller() {
      return new ResponseFieldMarshaller() {
        @Override
        public void marshal(ResponseWriter writer) {
          writer.writeString($responseFields[0], __typename);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[1], accessPointEventId);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[2], accessPointId);
          // A null endsAt is passed to writeCustom as is.
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], endsAt);
          writer.writeCustom((ResponseField.CustomTypeField) $responseFields[4], startsAt);
          // state is written with writeString because it is held as a plain string.
          writer.writeString($responseFields[5], state);
        }
      };
    }

    @Override
    public String toString() {
      // Lazily builds the text once and returns the cached value afterwards.
      if ($toString == null) {
        $toString = "AccessPointEventsByAccessKeyId{"
          + "__typename=" + __typename + ", "
          + "accessPointEventId=" + accessPointEventId + ", "
          + "accessPointId=" + accessPointId + ", "
          + "endsAt=" + endsAt + ", "
          + "startsAt=" + startsAt + ", "
          + "state=" + state
          + "}";
      }
      return $toString;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof AccessPointEventsByAccessKeyId) {
        AccessPointEventsByAccessKeyId that = (AccessPointEventsByAccessKeyId) o;
        // endsAt is the only comparison guarded against null. Two events that both lack an end
        // time compare equal on that field.
        return this.__typename.equals(that.__typename)
         && this.accessPointEventId.equals(that.accessPointEventId)
         && this.accessPointId.equals(that.accessPointId)
         && (this.endsAt == null ? that.endsAt == null : this.endsAt.equals(that.endsAt))
         && this.startsAt.equals(that.startsAt)
         && this.state.equals(that.state);
      }
      return false;
    }

    @Override
    public int hashCode() {
      // A null endsAt contributes 0 to the XOR, so its step reduces to the multiply by 1000003.
      if (!$hashCodeMemoized) {
        int h = 1;
        h *= 1000003;
        h ^= __typename.hashCode();
        h *= 1000003;
        h ^= accessPointEventId.hashCode();
        h *= 1000003;
        h ^= accessPointId.hashCode();
        h *= 1000003;
        h ^= (endsAt == null) ? 0 : endsAt.hashCode();
        h *= 1000003;
        h ^= startsAt.hashCode();
        h *= 1000003;
        h ^= state.hashCode();
        $hashCode = h;
        $hashCodeMemoized = true;
      }
      return $hashCode;
    }

    private transient volatile String $toString;

    private transient volatile int $hashCode;

    private transient volatile boolean $hashCodeMemoized;

    /**
     * Stateless mapper for one element of the accessPointEventsByAccessKeyId list, called once per
     * item by the outer Mapper.
     */
    public static final class Mapper implements ResponseFieldMapper<AccessPointEventsByAccessKeyId> {
      @Override
      public AccessPointEventsByAccessKeyId map(ResponseReader reader) {
        final String __typename = reader.readString($responseFields[0]);
        final String accessPointEventId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[1]);
        final String accessPointId = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[2]);
        // For this optional DATETIME field, readCustomType may yield null, which the constructor
        // accepts.
        final DateTime endsAt = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        // startsAt is read the same way, but a null here makes the constructor throw.
        final DateTime startsAt = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[4]);
        final String state = reader.readString($responseFields[5]);
        // The arguments follow the constructor's parameter order, which differs from no field
        // order shown here only in naming; keep both in step when adding fields.
        return new AccessPointEventsByAccessKeyId(__typename, accessPointEventId, accessPointId, endsAt, startsAt, state);
      }
    }
  }
}
