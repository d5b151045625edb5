/*
 * Builds a CREATE TABLE statement for an ActiveRecord's table once, in the constructor, from the
 * record's public fields that carry a DbColumn annotation, and exposes it through getSql. The
 * primary key column comes first and the other columns follow in column-name order. Foreign key
 * constraints for those columns are appended after all column definitions.
 */
package com.fenlarex.android.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateTableSqlBuilder {
    private String sql;

    public CreateTableSqlBuilder(final ActiveRecord record) {
        final List<ColumnDefinition> definitions = new ArrayList<ColumnDefinition>();
        ColumnDefinition primaryKey = null;

        // getFields returns only public fields, inherited ones included, so an annotated
        // non-public field produces no column.
        final Field[] fields = record.getClass().getFields();
        for(Field field : fields) {
            DbColumn dbColumnAnnotation = field.getAnnotation(DbColumn.class);
            if(dbColumnAnnotation != null) {
                ColumnDefinition def = new ColumnDefinition(dbColumnAnnotation,field);
                if(dbColumnAnnotation.primaryKey()) {
                    if (primaryKey == null) {
                        primaryKey = def;
                    } else {
                        // A second primary key aborts construction.
                        throw new IllegalArgumentException("More that one primary key has been defined for table " + record.getTableName());
                    }
                } else {
                    definitions.add(def);
                }
            }
        }

        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(record.getTableName()).append(" (");

        if (primaryKey != null) {
            primaryKey.appendCreateStatementFragment(builder);
        }

        Collections.sort(definitions);
        for(int i=0;i<definitions.size();i++) {
            // A comma goes before every column except the first one written, giving for example
            // "(_id INTEGER PRIMARY KEY, age INTEGER, name TEXT)".
            if(i>0 || primaryKey != null) {
                builder.append(", ");
            }
            definitions.get(i).appendCreateStatementFragment(builder);
        }
        
        // Table constraints come after all columns. The primary key is not in this list, so it
        // never gets a foreign key constraint.
        for(ColumnDefinition def : definitions) {
        	def.appendForeignKeyConstraintFragment(builder);
        }

        builder.append(");");

        this.sql = builder.toString();
    }

    public String getSql() {
        return sql;
    }
}
