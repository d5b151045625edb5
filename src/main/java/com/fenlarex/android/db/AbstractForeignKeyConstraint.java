package com.fenlarex.android.db;

import java.lang.reflect.Field;

/**
 * Defines an abstract foreign key constraint and serves as the root for concrete
 * foreign key constraint strategies.
 *
 */
public abstract class AbstractForeignKeyConstraint implements Constraint {
    protected Class<? extends ActiveRecord> referencingRecordClass;
    protected String referencingColumn;

    public AbstractForeignKeyConstraint(Class<? extends ActiveRecord> referencingRecordClass, Field referencingColumn) {
        this.referencingRecordClass = referencingRecordClass;
        this.referencingColumn = DatabaseUtils.getColumnNameFromField(referencingColumn);
    }
}
