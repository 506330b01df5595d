package io.confluent.rbacdb.orm;

import org.jooq.Condition;
import org.jooq.Field;

/**
 * Equality conditions under which NULL counts as a value, where SQL '=' would yield NULL.
 */
public class NullConsideringEqConditions {

  /**
   * True where both fields are null or both are equal.
   */
  public static <T> Condition bothNullOrEq(Field<T> a, Field<T> b) {
    return a.isNotDistinctFrom(b);
  }

  /**
   * True where the field equals the value, or where both are null.
   */
  public static <T> Condition bothNullOrEq(Field<T> field, T value) {
    return field.isNotDistinctFrom(value);
  }

  /**
   * True where the field is null or equals the value. A null value matches only a null field.
   */
  public static <T> Condition fieldIsNullOrEqualsValue(Field<T> field, T value) {
    return field.isNull().or(field.isNotDistinctFrom(value));
  }
}
