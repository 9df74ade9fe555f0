package ru.ep.sdo.lob.blob;

import java.io.InputStream;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.lob.stream.RuntimeZipInputStream;

/**
 * Сжатие данных на лету (по мере вычитывания из исходного потока).
 */
public class RuntimeZipBlob extends FilterBlob{
	/**
	 * 65536 bytes, i.e. 64 KiB.
	 */
	private static final int DEFAULT_PIPE_SIZE = 65536;
	
	private final int pipeSize;
	
	public RuntimeZipBlob(SDOBlob blob){this(blob, DEFAULT_PIPE_SIZE);}

	public RuntimeZipBlob(SDOBlob blob, int pipeSize){
		super(blob);
		this.pipeSize = pipeSize;
	}

	public InputStream openStream(){
		try{
			// A FileBlob is handed over as a file rather than as a stream.
			if(blob instanceof FileBlob)
				return new RuntimeZipInputStream(((FileBlob) blob).getFile(), pipeSize);
			else
				return new RuntimeZipInputStream(blob.openStream(), pipeSize);
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}

	/**
	 * The compressed size is not known before the stream is read to the end, so -1.
	 */
	public long getSize(){return -1;}
}
