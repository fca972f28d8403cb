package com.garnolor.core.persistence.v2;

import com.garnolor.dqc.commons.io.StreamUtils;
import com.garnolor.dqc.commons.util.reflect.TypeUtils;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects various utility methods used frequently in ATA persistence v2.
 *
 */
public class AtaDbHelper {
    
    /** Column type for each value class. */
    private static final Map<Class<?>, AtaDbColumnType> COLUMN_TYPE_BY_CLASS = 
            new HashMap<Class<?>, AtaDbColumnType>();
    
    static {
        // Maps value classes to column types. java.util.Date maps to DATETIME, so DAY is reachable
        // only by passing the enum directly.
        COLUMN_TYPE_BY_CLASS.put(String.class, AtaDbColumnType.STRING);
        COLUMN_TYPE_BY_CLASS.put(Integer.class, AtaDbColumnType.INTEGER);
        // used for PKs
        COLUMN_TYPE_BY_CLASS.put(Long.class, AtaDbColumnType.LONG_INT);
        
        COLUMN_TYPE_BY_CLASS.put(BigInteger.class, AtaDbColumnType.LONG);
        COLUMN_TYPE_BY_CLASS.put(BigDecimal.class, AtaDbColumnType.FLOAT);
        
        COLUMN_TYPE_BY_CLASS.put(Date.class, AtaDbColumnType.DATETIME);
        
        COLUMN_TYPE_BY_CLASS.put(Boolean.class, AtaDbColumnType.BOOLEAN);
        
        // handle BINARY as byte[] for DAOs
        COLUMN_TYPE_BY_CLASS.put(byte[].class, AtaDbColumnType.BINARY);
    }
    
    /**
     * Returns <code>AtaDbColumnType</code> for given <code>clazz</code>.
     * If <code>clazz</code> is <strong>primitive</strong>, then first it is converted to the corresponding object type.
     * 
     * Warning - will probably work only for types which are mapped in COLUMN_TYPE_BY_CLASS.
     *
     * @param clazz the clazz
     * @return the type for. If type is not recognized, method should return <code>null</code>!
     */
    public static AtaDbColumnType getTypeFor(Class<?> clazz) {
        // int.class resolves like Integer.class. Classes not in COLUMN_TYPE_BY_CLASS, such as Short,
        // give null.
        if (clazz.isPrimitive()) {
            clazz = TypeUtils.getCorrespondingObjectType(clazz);
        }        
        return COLUMN_TYPE_BY_CLASS.get(clazz);
    }
    
    /**
     * Sets parameter value to prepared statement.
     *
     * @param ps the PreparedStatement
     * @param index the parameter index
     * @param clazz the class value
     * @param value the parameter value
     * @throws SQLException prepared statement setter errors
     */
    public static void setParameter(PreparedStatement ps, int index, Class<?> clazz, Object value) throws SQLException {
        try {
            // An unmapped class gives a null type, and switching on null throws
            // NullPointerException. The catch also takes SQLException, so this overload reports
            // every failure as WrappingRuntimeException naming the index and class.
            setParameter(ps, index, getTypeFor(clazz), value);
        }
        catch (Exception e) {
            throw new WrappingRuntimeException("Setting param " + index + " of type " + clazz.getSimpleName(), e);
        }
    }
    
    /**
     * Sets parameter value to prepared statement.
     *
     * @param ps the PreparedStatement
     * @param index the parameter index
     * @param columnType the parameter column type
     * @param value the parameter value
     * @throws SQLException prepared statement setter errors
     */
    public static void setParameter(PreparedStatement ps, int index, AtaDbColumnType columnType, Object value) throws SQLException {
        switch (columnType) {
            case BOOLEAN:
                if (value == null) {
                    // A null Boolean is bound with setObject rather than a typed setNull.
                    ps.setObject(index, null);
                } else {
                    ps.setBoolean(index, (Boolean)value);
                }
                break;
            case DAY:
            case DATETIME:
                if (value == null) {
                    ps.setNull(index, Types.TIMESTAMP);
                } else {
                    // Only the milliseconds are copied. DAY is written like DATETIME, time of day
                    // included.
                    ps.setTimestamp(index, new Timestamp(((Date)value).getTime()));
                }
                break;
            case STRING:
                // STRING and FLOAT have no null branch; the value goes to the setter as is.
                ps.setString(index, (String)value);
                break;
            case INTEGER:
                if (value == null) {
                    ps.setNull(index, Types.INTEGER);
                } else {
                    ps.setInt(index, (Integer)value);
                }
                break;
            case LONG:
                if (value == null) {
                    ps.setBigDecimal(index, null);
                } else {
                    // The BigInteger is sent as a BigDecimal with scale 0.
                    ps.setBigDecimal(index, new BigDecimal((BigInteger)value));
                }
                break;
            case LONG_INT:
                if (value == null) {
                    ps.setNull(index, Types.BIGINT);
                } else {
                    ps.setLong(index, (Long)value);
                }
                break;
            case FLOAT:
                ps.setBigDecimal(index, (BigDecimal)value);
                break;
            case BINARY:
                if (value == null) {
                    ps.setNull(index, Types.BINARY);
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[])value);
                    ps.setBinaryStream(index, bais, ((byte[])value).length);
                }
                break;
            default:
                throw new IllegalStateException("Unsupported column type "
                        + columnType);
        }
    }
    
    /**
     * Gets the value from jdbc result set. 
     *
     * @param rs the rs
     * @param columnIndex the index of column in the result set
     * @param clazz the class of result
     * @return the value
     * @throws SQLException the sQL exception
     */
    public static Object getValue(ResultSet rs, int columnIndex, Class<?> clazz) throws SQLException {
        // Unlike the setParameter overload, an unmapped class is not wrapped here: the switch on a
        // null type throws NullPointerException directly.
        return getValue(rs, columnIndex, getTypeFor(clazz));
    }

    /**
     * Gets the value from jdbc result set. 
     *
     * @param rs the rs
     * @param columnIndex index of column result set 
     * @param columnType the column type
     * @return the value
     * @throws SQLException the sQL exception
     */
    public static Object getValue(ResultSet rs, int columnIndex, AtaDbColumnType columnType) throws SQLException {
        Object value;
        switch (columnType) {
            case BOOLEAN:
                // convert primitive to object
                value = Boolean.valueOf(rs.getBoolean(columnIndex));
                break;
            case DAY:
            case DATETIME:
                // These getters return null for SQL NULL, so these cases return early and skip the
                // wasNull check.
                return makeDate(rs.getTimestamp(columnIndex));
            case STRING:
                return rs.getString(columnIndex);
            case INTEGER:
                value = rs.getInt(columnIndex);
                break;
            case LONG:
                BigDecimal bd = rs.getBigDecimal(columnIndex);
                if (bd == null) { return null; }
                
                // toBigInteger drops any fraction, so 12.7 reads back as 12.
                return bd.toBigInteger();
            case LONG_INT:
                value = rs.getLong(columnIndex);
                break;
            case FLOAT:
                return rs.getBigDecimal(columnIndex);
            case BINARY:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole binary value is read into memory before it is returned.
                InputStream is = rs.getBinaryStream(columnIndex);
                if (is == null) { return null; }
                try {
                	StreamUtils.copy(is,  baos);
                } catch (IOException e) {
                	throw new WrappingRuntimeException(e);
                }
                value = baos.toByteArray();
                break;
            default:
                throw new IllegalStateException("Unsupported column type "
                        + columnType);
        }
        // primitive getters return 0/false for SQL NULL, so wasNull() must be checked after reading
        if ((value == null) || rs.wasNull()) {
            return null;
        }
        return value;
    }
    
    /**
     * Makes date. An utilization method for <strong>JDBC date</strong> transformations.
     * Returning date from JDBC date time is a common task that also needs to check that returned timestamp
     * returns NULL value.
     *
     * @param timestamp The SQL timestamp
     * @return new date created from given timestamp, or null
     */
    private static Date makeDate(Timestamp timestamp) {
        // Returns a plain Date built from the milliseconds, not the Timestamp itself.
        if (timestamp == null) { 
            return null; 
        }
        else { return new Date(timestamp.getTime()); }        
    }
}
