package com.ibm.fluidquery.jdbc.sparksql.network;

import com.ibm.fluidquery.jdbc.sparksql.SparkSQLImplConnection;
import com.ibm.fluidquery.jdbc.sparksqlbase.ConnectionProperties;
import com.ibm.fluidquery.jdbc.sparksqlbase.ErrorFactory;
import com.ibm.fluidquery.jdbc.sparksqlbase.SessionConfig;
import com.ibm.fluidquery.sparksqlutil.Codec;
import com.ibm.fluidquery.sparksqlutil.Converter;
import com.ibm.fluidquery.sparksqlutil.DefaultCodec;
import com.ibm.fluidquery.sparksqlutil.SocketFactory;

import java.net.Socket;
import java.net.SocketException;
import java.sql.SQLException;

/**
 * Owns the socket and the input and output buffers built on its streams.
 */
public class SocketConnection {

    @SuppressWarnings("unused")
    private static String revision = "$Revision: #2 $";

    /** The connection we belong to */
    public SparkSQLImplConnection connection;

    /** The data socket returned by the socket factory */
    Socket socket;

    /** The buffered input for the data socket */
    SocketInputBuffer reader;

    /** The buffered output for the data socket */
    SocketOutputBuffer writer;

    /** Codec that governs data stream conversion */
    public Codec codec;
    
    public Converter converter;

    public int readBlockSize = 8;

    /** Sequence number written into each request */
    public int sequence;

    /** Factory for the driver's SQL exceptions */
    public ErrorFactory errors;

    public int bytesTransferred;

    /** The most bytes the converter writes for one char */
    public int maxBytesPerChar;

    /** Version reported by the codec */
    public int version;

    /**
     * Any failure while connecting, including a portNumber that does not parse as an int, is
     * rethrown with SQLState 08001.
     */
    public SocketConnection(ConnectionProperties props,
                              SessionConfig config,
                              ErrorFactory errors,
                              SparkSQLImplConnection connection,
                              int timeout )
            throws SQLException {
        try {

            this.bytesTransferred = 0;
            this.connection = connection;

            /*
            Get host, port
             */

            String host = props.get("serverName");
            int port = Integer.parseInt(props.get("portNumber"));

            String encryption = props.get("ENCRYPTIONMETHOD");
            // SSL is used only when ENCRYPTIONMETHOD equals "SSL", ignoring case; any other value
            // or no value opens a plain socket.
            if (encryption != null && encryption.equalsIgnoreCase("SSL")) {
            	socket = SocketFactory.openSsl(host, port, props.getOptions());                    	
        	   }
            else {
            	socket = SocketFactory.openPlain(host, port, props.getOptions());
             }
                  
            this.errors = errors;
            SocketFactory.configure(socket, props.getOptions(), 0, 0);
            // A timeout of -1 leaves the socket's read timeout as configured.
            if (-1 != timeout) socket.setSoTimeout(timeout);


            this.codec = new DefaultCodec();
            this.converter = codec.getConverter();
            this.version = codec.getVersion();
            this.maxBytesPerChar = converter.maxBytesPerChar();
  
            /* Allocate input and output buffers. */
            this.reader = new SocketInputBuffer(this, 1024 * 16);
            this.writer = new SocketOutputBuffer(this, 1024 * 64);

            this.sequence = 0;        
            
        } catch (Exception e) {
            throw errors.create(e, "08001");
        }
    }


    /** Sets the socket read timeout. */
	public void setTimeout(int timeout) throws SocketException {
		socket.setSoTimeout( timeout );
	}    
    
	
    /** Release the socket and all supporting objects. */
    public void close() {
        // Close errors are ignored. The reader, writer and codec are null afterwards, so getReader
        // and getWriter return null after close.
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        reader = null;
        writer = null;
        codec = null;
    }

    /** The name of the reply a further chunk of rows comes in. */
    public byte[] responseName() {
        return ProtocolConstants.fetchResultsName;
    }

    public Socket getSocket() {
        return socket;
    }

    public SocketInputBuffer getReader() {
        return reader;
    }

    public SocketOutputBuffer getWriter() {
        return writer;
    }


}
