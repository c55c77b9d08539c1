/*
 * Stands in for the native engine's variant value (what com.valvavan.fw.Variant wraps): a typed
 * value whose type numbers are Variant.Type's ordinals. Also the value type of document metadata
 * in the model.
 */
package standin.engine;

import java.util.Arrays;
import java.util.Locale;

public final class Val implements Comparable<Val> {
  // Variant.Type ordinals.
  public static final int NONE = 0, BOOLEAN = 1, INT = 2, LONG = 3, DOUBLE = 4, STRING = 5,
      FW_OBJECT = 6, BINARY = 7, MAP_STRING = 8, MAP_INT64 = 9, VECTOR = 10, DOCUMENT_ID = 11,
      REVISION_ID = 12, BRANCH_ID = 13, VIEW_ID = 14, USER_ID = 15, COMMENT_ID = 16,
      CLIENT_CONTENT_HASH = 17;

  public final int type;
  public final Object value;

  private Val(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public static Val ofBool(boolean v) { return new Val(BOOLEAN, v); }
  public static Val ofInt(int v) { return new Val(INT, v); }
  public static Val ofLong(long v) { return new Val(LONG, v); }
  public static Val ofDouble(double v) { return new Val(DOUBLE, v); }
  public static Val ofString(String v) { return new Val(STRING, v); }
  public static Val ofBytes(byte[] v) { return new Val(BINARY, v.clone()); }
  public static Val ofHash(String hex) { return new Val(CLIENT_CONTENT_HASH, hex); }

  public static Val ofId(int idType, byte[] bytes) {
    if (idType < DOCUMENT_ID || idType > COMMENT_ID) {
      throw new IllegalArgumentException("not an id type: " + idType);
    }
    return new Val(idType, bytes.clone());
  }

  public boolean isNumber() {
    return type == INT || type == LONG || type == DOUBLE;
  }

  public boolean isId() {
    return type >= DOCUMENT_ID && type <= COMMENT_ID;
  }

  public long asLong() {
    switch (type) {
      case INT: return (Integer) value;
      case LONG: return (Long) value;
      case DOUBLE: return (long) (double) (Double) value;
      case BOOLEAN: return ((Boolean) value) ? 1 : 0;
      default: throw new IllegalStateException("not a number: " + this);
    }
  }

  public double asDouble() {
    return type == DOUBLE ? (Double) value : asLong();
  }

  public byte[] bytes() {
    return ((byte[]) value).clone();
  }

  /** Text form used for string comparisons and JSON. */
  public String text() {
    if (value instanceof byte[]) {
      return Ids.hex((byte[]) value);
    }
    return String.valueOf(value);
  }

  /** Value for a JSON document (ids and binaries as hex). */
  public Object json() {
    if (value instanceof byte[]) {
      return Ids.hex((byte[]) value);
    }
    return value;
  }

  /** Engine ordering: numbers numerically, strings case-insensitively, ids bytewise. */
  @Override
  public int compareTo(Val other) {
    if (isNumber() && other.isNumber()) {
      if (type == DOUBLE || other.type == DOUBLE) {
        return Double.compare(asDouble(), other.asDouble());
      }
      return Long.compare(asLong(), other.asLong());
    }
    if (value instanceof byte[] && other.value instanceof byte[]) {
      return Ids.compare((byte[]) value, (byte[]) other.value);
    }
    if (type == BOOLEAN && other.type == BOOLEAN) {
      return Boolean.compare((Boolean) value, (Boolean) other.value);
    }
    int byText = text().compareToIgnoreCase(other.text());
    return byText != 0 ? byText : text().compareTo(other.text());
  }

  public boolean sameAs(Val other) {
    if (other == null) {
      return false;
    }
    if (isNumber() && other.isNumber()) {
      return compareTo(other) == 0;
    }
    if (value instanceof byte[] && other.value instanceof byte[]) {
      return Arrays.equals((byte[]) value, (byte[]) other.value);
    }
    return type == other.type && value.equals(other.value)
        || (type == STRING || type == CLIENT_CONTENT_HASH) && (other.type == STRING || other.type == CLIENT_CONTENT_HASH)
            && text().equals(other.text());
  }

  public boolean fuzzyMatches(Val pattern) {
    return text().toLowerCase(Locale.ROOT).contains(pattern.text().toLowerCase(Locale.ROOT));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Val && ((Val) o).type == type && sameAs((Val) o);
  }

  @Override
  public int hashCode() {
    return value instanceof byte[] ? Arrays.hashCode((byte[]) value) : value.hashCode();
  }

  @Override
  public String toString() {
    String[] names = {"NONE", "BOOLEAN", "INT", "LONG", "DOUBLE", "STRING", "FW_OBJECT", "BINARY",
        "MAP_STRING", "MAP_INT64", "VECTOR", "DOCUMENT_ID", "REVISION_ID", "BRANCH_ID", "VIEW_ID",
        "USER_ID", "COMMENT_ID", "CLIENT_CONTENT_HASH"};
    return names[type] + ":" + text();
  }
}
