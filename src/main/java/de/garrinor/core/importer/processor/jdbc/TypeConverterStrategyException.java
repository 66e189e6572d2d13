/*
 * Unchecked error for a value that cannot be converted; its message quotes the value and target
 * type and keeps the cause.
 */
package de.garrinor.core.importer.processor.jdbc;

public class TypeConverterStrategyException extends RuntimeException {

	private static final long serialVersionUID = -303978983399217143L;

	public TypeConverterStrategyException(String vendorType, String xmlValue, Throwable cause) {
		super("Can not convert xmlvalue: '" + xmlValue + "' to type: '" + vendorType + "'", cause);
	}

}
