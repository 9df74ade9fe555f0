/*
 * Wraps another SDOBlob and forwards its id, stream and size to it, so subclasses override only
 * what they transform.
 */
package ru.ep.sdo.lob.blob;

import java.io.InputStream;

/**
 * Фильтр большого типа данных.
 */
public class FilterBlob implements SDOBlob{
	protected SDOBlob blob;

	public FilterBlob(SDOBlob blob){
		this.blob = blob;
	}

	public String getId(){return blob.getId();}

	public InputStream openStream(){
		return blob.openStream();
	}
	
	public long getSize(){return blob.getSize();}
}
