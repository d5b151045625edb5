package com.fenlarex.android.db;

/**
 * Specifies Java to SQLite data types.
 *
 */
public enum DataType
{
  /**
   * Represents a java.util.Date and is stored in SQLite as an INTEGER in milliseconds since the epoch.
   */
  DATE("java.util.Date", "INTEGER"),

  /**
   * Represents java.lang.String and is stored in an SQLite database as TEXT.
   */
  STRING("java.lang.String", "TEXT"),

  /**
   * Represents java.lang.Boolean and is stored in an SQLite database as INTEGER.
   */
  BOOLEAN("java.lang.Boolean", "INTEGER"),

  /**
   * Represents java.lang.Integer and stored in an SQLite database as INTEGER.
   */
  INTEGER("java.lang.Integer", "INTEGER"),

  /**
   * Represents java.lang.Double and is declared in SQLite as INTEGER.
   */
  DOUBLE("java.lang.Double", "INTEGER"),

  /**
   * Represents java.lang.Long and is stored in SQlite as an INTEGER
   */
  LONG("java.lang.Long", "INTEGER"),

  /**
   * Represents java.lang.Short and is declared in SQLite as SHORT.
   */
  SHORT("java.lang.Short", "SHORT"),

  /**
   * Represents java.lang.Float and is stored in SQLite as REAL.
   */
  FLOAT("java.lang.Float", "REAL"),

  /**
   * Represents a {@link ActiveRecord} that is stored in the SQLite database as an INTEGER
   * holding the id of the referenced record. If the referenced record is null,
   * the value stored in the database will also be null.
   */
  FOREIGN_KEY(null, "INTEGER"),

  /**
   * Represents a OneToManyCursor. It has no SQLite type, so no column is created for it.
   */
  ONE_TO_MANY_CURSOR("com.fenlarex.android.db.OneToManyCursor", null);

  private String javaType;
  private String sqliteType;

  /**
   * Default Constructor.
   * @param javaType The java data type.
   * @param sqliteType The SQLite data type.
   */
  DataType(String javaType, String sqliteType)
  {
    this.javaType = javaType;
    this.sqliteType = sqliteType;
  }

  /**
   * Allows the corresponding java data type to be returned.
   */
  public String javaType()
  {
    return javaType;
  }

  /**
   * Allows the corresponding SQLite data type to be returned.
   * @return The SQLite data type to use in SQL statements.
   */
  public String sqliteType()
  {
    return sqliteType;
  }

  /**
   * Returns a {@link DataType} for a java data type. If the java type cannot be
   * found, {@link DataType#FOREIGN_KEY} is returned.
   * @param javaType The java data type.
   * @return A DataType.
   */
  public static DataType getTypeForJavaType(String javaType)
  {
    DataType type = null;
    DataType[] types = DataType.values();
    for( DataType t : types)
    {
      if(t.javaType() != null && t.javaType().equals(javaType))
      {
        type = t;
        break;
      }
    }

    if(type == null) type = DataType.FOREIGN_KEY;

    return type;
  }
}
