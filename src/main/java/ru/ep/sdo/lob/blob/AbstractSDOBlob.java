package ru.ep.sdo.lob.blob;

import ru.ep.utils.RandomGUID;

public abstract class AbstractSDOBlob implements SDOBlob{
	private final String id;
	
	/**
	 * Создание объекта с неопределенным идентификатором. При этом id
	 * принимает случайное значение.
	 */
	public AbstractSDOBlob(){this(null);}

	/**
	 * A null id is replaced with a RandomGUID value, so getId() never returns null.
	 */
	public AbstractSDOBlob(String id){
		if(id != null)
			this.id = id;
		else
			this.id = RandomGUID.newValue();
	}

	public String getId(){return id;}
}
