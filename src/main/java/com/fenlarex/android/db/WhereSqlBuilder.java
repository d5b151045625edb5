package com.fenlarex.android.db;

import java.util.List;

/**
 * Builds a WHERE clause, without the WHERE keyword, that matches an active record's column values:
 * the columns whose values are set, or the named columns (a null one then matches IS NULL).
 */
public class WhereSqlBuilder {
    private String sql;

    public WhereSqlBuilder(final ActiveRecord record) throws DatabaseException {
        this(DatabaseHelper.getColumnDefinitions(record), record, false);
    }

    public WhereSqlBuilder(final ActiveRecord record, final String... columns) throws DatabaseException {
        this(DatabaseHelper.getColumnDefinitions(record, columns), record, true);
    }

    private WhereSqlBuilder(final List<ColumnDefinition> definitions, final ActiveRecord record,
                            final boolean includeNull) throws DatabaseException {
        final StringBuilder builder = new StringBuilder();
        for (ColumnDefinition def : definitions) {
            def.appendWhereClauseInstanceValueIntoBuilder(record, builder, includeNull);
        }
        this.sql = builder.length() > 0 ? builder.toString() : null;
    }

    public String getSql() {
        return sql;
    }
}
