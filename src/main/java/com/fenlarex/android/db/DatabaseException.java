package com.fenlarex.android.db;

/**
 * Represents an error that occurred during a database operation.
 * A "cause" exception may be associated with this exception to describe
 * the error at the lower level (such as reflection).
 *
 */
@SuppressWarnings("serial")
public class DatabaseException extends Exception {
	private DatabaseExceptionType type;
	
	/**
	 * Indicates exceptional conditions around data integrity. 
	 * For example, foreign key constraint violations. 
	 */
	public DatabaseExceptionType getType() {
		return type;
	}
	
	/**
	 * Creates a new DatabaseException instance.
	 */
	public DatabaseException() {
		super();
	}
	
	/**
	 * Creates a new DatabaseException instance with the specified message.
	 * @param message A message describing the error.
	 */
	public DatabaseException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new DatabaseException instance with the specified message and cause.
	 * @param message A message describing the error.
	 * @param cause The cause of the error.
	 */
	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Creates a new DatabaseException instance with the specified cause.
	 * @param cause The cause of the error.
	 */
	public DatabaseException(Throwable cause) {
		super(cause);
	}
	
	public DatabaseException(DatabaseExceptionType type) {
		super();
		this.type = type;
	}
	
	public DatabaseException(String message, DatabaseExceptionType type) {
		super(message);
		this.type = type;
	}
	
	public DatabaseException(String message, Throwable cause, DatabaseExceptionType type) {
		super(message, cause);
		this.type = type;
	}
	
	public DatabaseException(Throwable cause, DatabaseExceptionType type) {
		super(cause);
		this.type = type;
	}
	
	/**
	 * Distinguishes between different classes of exceptional conditions,
	 * such as foreign key constraint violations.
	 *
	 */
	public enum DatabaseExceptionType {
		NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION,
		EMULATED_FOREIGN_KEY_CONSTRAINT_VIOLATION
	}
}
