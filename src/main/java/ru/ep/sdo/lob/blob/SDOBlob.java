package ru.ep.sdo.lob.blob;

import java.io.InputStream;

import ru.ep.sdo.lob.SDOLob;

/**
 * Интерфейс для представления двоичных данных.
 */
public interface SDOBlob extends SDOLob{
	/**
	 * The caller owns the returned stream and must close it.
	 */
	public InputStream openStream();
}
