package com.fenlarex.android.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotates a class, indicating that it should not be used to generate a
 * table name. The table name is taken from the nearest superclass which
 * does not carry this annotation.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface DbAugmentedTable
{
}
