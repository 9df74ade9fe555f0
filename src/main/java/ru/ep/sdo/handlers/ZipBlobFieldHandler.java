package ru.ep.sdo.handlers;

import java.sql.Blob;

import ru.ep.sdo.lob.blob.RuntimeUnzipBlob;
import ru.ep.sdo.lob.blob.RuntimeZipBlob;
import ru.ep.sdo.lob.blob.SDOBlob;

/**
 * Обработчик, выполняющий конвертацию значения типа <code>SDOBlob</code> в
 * <code>SDOBlob</code>.
 * 
 */
public class ZipBlobFieldHandler extends SDOBlobFieldHandler{

	@Override
	public SDOBlob convertUponGet(SDOBlob value) {
		SDOBlob sdoBlob = super.convertUponGet(value);
		// Null stays null, and a value that is already a RuntimeZipBlob is returned as is, so
		// repeated gets do not wrap it twice.
		if (sdoBlob == null || sdoBlob instanceof RuntimeZipBlob){
			return sdoBlob;
		} else {
			return new RuntimeZipBlob(sdoBlob);
		}
	}

	/**
	 * Преобразование вставляемого в БД значения
	 * 
	 * @return возвращает распакованный blob.
	 */
	@Override
	public SDOBlob convertUponSet(Blob value){
		SDOBlob sdoBlob = super.convertUponSet(value);
		RuntimeUnzipBlob unzipBlob = null;
		// A null or zero-size blob yields null rather than an unzip wrapper.
		if (sdoBlob != null && sdoBlob.getSize() != 0){
			unzipBlob = new RuntimeUnzipBlob(sdoBlob);
		}
		return unzipBlob;
	}
	
	/**
	 * Conversion is requested for both insert and update, whatever forInsert is.
	 */
	@Override
	public boolean useConvertion(boolean forInsert){
    	return true;
    }
}
