package ru.ep.sdo.lob.blob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import ru.ep.sdo.SDOException;
import ru.ep.utils.FileManager;

/**
 * Организация доступа ввода-вывода к заранее подготовленному массиву байт.
 */
public class StreamBlob extends AbstractSDOBlob{
	/**
	 * Все данные, поступающие через порт ввода, вычитываются в массив байт
	 * по завершению чтения.
	 */
	private byte[] bytes;
	
	/**
	 * Создание объекта.
	 * @param in исходный поток ввода, данные с которого в дальнейшем 
	 * доставляются в поток, возвращаемый методом openStream.
	 */
	public StreamBlob(InputStream in, String id){
		super(id);
		assert in != null;
		// The whole input is copied into memory and closed here, so openStream can be called any
		// number of times. Memory use equals the data size.
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try{
				FileManager.copyStream(in, out);
			}
			finally{
				in.close();
			}
			out.close();
			bytes = out.toByteArray();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}

	public StreamBlob(InputStream in){this(in, null);}

	public InputStream openStream(){
		try{
			// Each call returns an independent stream over the same array.
			return new ByteArrayInputStream(bytes);
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public long getSize(){
		try{
			return bytes.length;
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
}
