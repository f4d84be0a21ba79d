/*
 * Maps the schema's custom scalar names to Java classes: ID travels as String and DateTime as a
 * Joda DateTime, through each constant's typeName and javaType.
 */
package com.dorritro.access.graphql.type;

import com.apollographql.apollo.api.ScalarType;

import org.joda.time.DateTime;

/**
 * Custom scalars
 */
public enum CustomType implements ScalarType {
  ID {
    @Override public String typeName() {
      return "ID";
    }

    @Override public Class javaType() {
      return String.class;
    }
  },
  DATETIME {
    @Override public String typeName() {
      return "DateTime";
    }

    @Override public Class javaType() {
      return DateTime.class;
    }
  }
}
