package ru.ep.sdo.lob.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Blob;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.lob.stream.CachedInputStream;

/**
 * Класс для хранения данных типа blob, извлеченных напрямую из базы данных.
 */
public class SqlBlob extends AbstractSDOBlob{
	/**
	 * Shared by every instance and public, so changing it moves the cache for all later reads.
	 */
	public static String cacheDirName = System.getProperty("java.io.tmpdir") + "/sdo-cache";
	
	private final Blob blob;
	/**
	 * Контрольная сумма. 
	 */
	private String crc;
	
	public SqlBlob(Blob blob, String id){
		super(id);
		this.blob = blob;
	}

	public SqlBlob(Blob blob){this(blob, null);}

	public String getCrc(){return crc;}
	public void setCrc(String crc){this.crc = crc;}

	/**
	 * With a checksum set, serves the cached file of that name if it exists; otherwise it passes
	 * the database stream, directory and checksum to CachedInputStream. Without a checksum, it
	 * returns the database stream directly.
	 */
	public InputStream openStream(){
		try{
			if(crc != null){
				File file = new File(cacheDirName + "/" + crc);
				if(file.exists())
					return new FileInputStream(file);
				else
					return new CachedInputStream(blob.getBinaryStream(), cacheDirName, crc);
			} else
				return blob.getBinaryStream();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public long getSize(){
		try{
			return blob.length();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public Blob getBlob(){return blob;}
}
