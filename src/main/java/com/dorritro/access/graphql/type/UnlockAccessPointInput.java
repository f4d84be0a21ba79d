/*
 * Holds the two arguments of an unlock request, the access point ID and the UnlockMethod, and
 * writes them out as GraphQL input fields. Instances come from Builder, whose build rejects null
 * for either field. The hash code is computed once and cached, which works because both fields are
 * final.
 */
package com.dorritro.access.graphql.type;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.InputFieldWriter;
import com.apollographql.apollo.api.InputType;
import com.apollographql.apollo.api.internal.Utils;

import java.io.IOException;

/**
 * Input fields required to unlock an access point
 */
@SuppressWarnings("WeakerAccess")
public final class UnlockAccessPointInput implements InputType {
  private final String accessPointId;

  private final UnlockMethod unlockMethod;

  private transient volatile int $hashCode;

  private transient volatile boolean $hashCodeMemoized;

  /**
   * Performs no null checks itself; callers in this package must pass non-null values, because
   * marshaller, hashCode and equals dereference both fields.
   */
  UnlockAccessPointInput(String accessPointId, UnlockMethod unlockMethod) {
    this.accessPointId = accessPointId;
    this.unlockMethod = unlockMethod;
  }

  /**
   * ID of the access point we want to unlock
   */
  public String accessPointId() {
    return this.accessPointId;
  }

  /**
   * Method by which to authorize request
   */
  public UnlockMethod unlockMethod() {
    return this.unlockMethod;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public InputFieldMarshaller marshaller() {
    return new InputFieldMarshaller() {
      @Override
      public void marshal(InputFieldWriter writer) throws IOException {
        // The ID is written through the CustomType.ID scalar. The method is written as its raw
        // string, for example "NFC" for UnlockMethod.NFC.
        writer.writeCustom("accessPointId", CustomType.ID, accessPointId);
        writer.writeString("unlockMethod", unlockMethod.rawValue());
      }
    };
  }

  @Override
  public int hashCode() {
    if (!$hashCodeMemoized) {
      int h = 1;
      h *= 1000003;
      h ^= accessPointId.hashCode();
      h *= 1000003;
      h ^= unlockMethod.hashCode();
      // The hash is stored before the flag is set, so a thread that sees the flag as true also
      // reads the finished value.
      $hashCode = h;
      $hashCodeMemoized = true;
    }
    return $hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof UnlockAccessPointInput) {
      UnlockAccessPointInput that = (UnlockAccessPointInput) o;
      return this.accessPointId.equals(that.accessPointId)
       && this.unlockMethod.equals(that.unlockMethod);
    }
    return false;
  }

  public static final class Builder {
    private String accessPointId;

    private UnlockMethod unlockMethod;

    Builder() {
    }

    /**
     * ID of the access point we want to unlock
     */
    public Builder accessPointId(String accessPointId) {
      this.accessPointId = accessPointId;
      return this;
    }

    /**
     * Method by which to authorize request
     */
    public Builder unlockMethod(UnlockMethod unlockMethod) {
      this.unlockMethod = unlockMethod;
      return this;
    }

    /**
     * Checks accessPointId first, so if both fields are missing the exception message names
     * accessPointId.
     */
    public UnlockAccessPointInput build() {
      Utils.checkNotNull(accessPointId, "accessPointId == null");
      Utils.checkNotNull(unlockMethod, "unlockMethod == null");
      return new UnlockAccessPointInput(accessPointId, unlockMethod);
    }
  }
}
