package ru.ep.sdo.lob.blob;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.ep.sdo.SDOException;

/**
 * Расжатие данных на лету (по мере вычитывания из исходного потока).
 */
public class RuntimeUnzipBlob extends FilterBlob{
	private long size = -1;
	
	public RuntimeUnzipBlob(SDOBlob blob){
		super(blob);
	}
	
	public InputStream openStream(){
		ZipInputStream zin = null;
		try{
			zin = openZipStream();
			ZipEntry entry;
			// Directory entries are skipped. The returned stream is positioned at the first file
			// entry, or at the end if there is none.
			while((entry = zin.getNextEntry()) != null){
				if(entry.isDirectory()) continue;
				else break;
			}
			// ZipEntry.getSize() may itself be -1 when the entry header has no size.
			if(entry != null) size = entry.getSize();
			return zin;
		}
		catch(Exception e){
			if(zin != null) try{zin.close();}catch(Exception ignore){}
			throw SDOException.createException(e);
		}
	}
	
	public ZipInputStream openZipStream(){
		return new ZipInputStream(blob.openStream());
	}

	/**
	 * Длина поток зависит от размеров входного потока и степени сжатия, в
	 * связи с чем длина заранее не известна. Функция возвращает -1 в том
	 * случае, если размер не известен.
	 */
	public long getSize(){
		// A stream is opened and closed only to read the entry header. A known size is cached; -1
		// is retried on every call.
		if(size == -1){
			InputStream in = openStream();
			try{
				in.close();
			}
			catch(Exception e){throw SDOException.createException(e);}
		}
		return size;
	}
}
