package ru.ep.sdo.lob.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import ru.ep.sdo.SDOException;

/**
 * Класс для организации доступа к данным больших типов данных, находящихся
 * в файловой системе.
 */
public class FileBlob extends AbstractSDOBlob{
	private final File file;
	private final boolean deleteOnFinalize;

	/**
	 * Конструктор большого типа данных.
	 * @param file файл с двоичными данными. 
	 * @param id идентификатор большого типа данных.
	 * @param deleteOnFinalize флаг - удалять файл при ликвидации java-объекта. 
	 */
	public FileBlob(File file, String id, boolean deleteOnFinalize){
		super(id);
		// This check runs only with assertions enabled; otherwise a null file fails later, on
		// first use.
		assert file != null;
		this.file = file;
		this.deleteOnFinalize = deleteOnFinalize;
	}

	public FileBlob(File file, boolean deleteOnFinalize){this(file, null, deleteOnFinalize);} 

	public FileBlob(File file, String id){this(file, id, false);}
	public FileBlob(File file){this(file, null, false);}
	
	public InputStream openStream(){
		try{
			// Every call opens a new stream, which the caller must close.
			return new FileInputStream(file);
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public long getSize(){
		try{
			return file.length();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public File getFile(){return file;}
	
	/**
	 * The file is deleted only when the object is garbage-collected, so timing is not fixed. A
	 * failed delete is ignored.
	 */
	protected void finalize() throws Throwable{
		super.finalize();
		try{
			if(deleteOnFinalize){
				file.delete();
			}
		}
		catch(Exception e){e.printStackTrace();}
	}
}
