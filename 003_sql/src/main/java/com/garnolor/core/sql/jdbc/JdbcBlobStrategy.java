/*
 * Reads binary column values fully into a byte array and writes byte arrays back as a
 * length-bounded binary stream, using SQL NULL for null in both directions; one shared instance
 * serves all callers.
 */
package com.garnolor.core.sql.jdbc;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JdbcBlobStrategy implements IJdbcIOStrategy
{
	public static final JdbcBlobStrategy INSTANCE = new JdbcBlobStrategy();
	
	private JdbcBlobStrategy()
	{
	}
	
	public Object fromResultSet(int index, ResultSet rs) throws SQLException
	{
		InputStream is = rs.getBinaryStream(index);
		// wasNull only reports on a getter that has already run, so the stream is fetched first; a
		// NULL column then yields null rather than an empty array.
		if (rs.wasNull()) return null;
		return readStream(is);
	}

	public Object fromSqlStatement(int index,CallableStatement statement)  throws SQLException
	{
		Blob b = statement.getBlob(index);
		if(statement.wasNull()) return null;
		return readStream(b.getBinaryStream());
	}
	
	/**
	 * Copies the stream one byte at a time into memory and wraps any IOException in an
	 * SQLException that carries its message. The stream is closed in every case, and a failure
	 * while closing is ignored.
	 */
	private byte[] readStream(InputStream is) throws SQLException
	{
		ByteArrayOutputStream bos =  new ByteArrayOutputStream();
		// we rely on buffering, e.g. it could be ridiculously slow if underlying stream
		// read method reads single byte
		is = new BufferedInputStream(is);
		int byteVal = -1;
		try
		{
			while ((byteVal =is.read())!= -1){ bos.write(byteVal); }
			return bos.toByteArray();
		}
		catch(IOException e)
		{
			throw new SQLException("IO Error reading blob stream: '" +e.getMessage()+"'");
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e){}
		}		
	}
	
	public int getSqlType()
	{
		return Types.BLOB;
	}
	
	public void toSqlStatement(int index, Object o,PreparedStatement statement)  throws SQLException
	{
		if(o==null)
		{
			statement.setNull(index,Types.BLOB);
		}
		else
		{
			byte[] data = (byte[])o;
			statement.setBinaryStream(index,new ByteArrayInputStream(data),data.length);
		}
	}


}
