package com.garnolor.core.persistence.v2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Metadata bean for specifying data type for a column.
 * <p>
 * <b>Do not use this enum to extract data type from jdbc result set of table's metadata!</b> 
 *
 *
 */
public enum AtaDbColumnType {
    /** The string. */
    STRING (String.class),  
    /** The integer. */
    INTEGER (Integer.class),
    /** The boolean. */
    BOOLEAN (Boolean.class),
    /** The long. */
    LONG (BigInteger.class),
    /** The long int. */
    LONG_INT (Long.class),
    /** The float. */
    FLOAT (BigDecimal.class),
    /** The datetime. */
    DATETIME (Date.class),
    /** The value for DATE column type (without time). */
    DAY (java.util.Date.class),
    /** The binary. */
    BINARY (byte[].class);
    
    /** The type class. */
    private final Class<?> typeClass;
    
    /**
     * Instantiates a new ata db column type.
     *
     * @param cls the cls
     */
    private AtaDbColumnType(Class<?> cls) {
        this.typeClass = cls;
    }
    
    /**
     * Gets the type class.
     *
     * @return the type class
     */
    public Class<?> getTypeClass() {
        return typeClass;
    }
}
