/*
 * Builds a list model over XML input. The source is an InputSource, set directly or built from a
 * String or a File, and the first fetch calls open(), which binds a new converter to it; that
 * converter then returns rows page by page. fetchNext does no work when the filter holds an
 * EmptyFilter at any depth of MultiFilter nesting. close() closes whichever stream the InputSource
 * holds and drops the converter, so a later fetch calls open() again. transientIterator walks the
 * rows page by page and binds definitions, embedded fields and references on each object it
 * returns.
 */
package ru.ep.sdo.list;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

import ru.ep.sdo.SDOException;
import ru.ep.sdo.Session;
import ru.ep.sdo.common.Loggable;
import ru.ep.sdo.converters.ResultConverter;
import ru.ep.sdo.converters.XMLAnnotationResultConverter;
import ru.ep.sdo.def.SessionMetaData;
import ru.ep.sdo.filter.EmptyFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.filter.FilterProcessorFactory;
import ru.ep.sdo.filter.MultiFilter;

/**
 * Табличная модель, соответствующая XML-описанию структуры данных.
 */
public class XMLListModel extends MasterDetailListModel implements Loggable{
	public static final String MSG_GETTING_DATA = "Получение данных ...";
	public static final String MSG_EXECUTING_QUERY = "Выполнение запроса ...";
	
	/**
	 * Holds either a byte stream (file source) or a character stream (string source); close()
	 * closes it and sets it to null.
	 */
	private InputSource xmlSource;
	private FilterProcessorFactory filterProcessorFactory;
	
	/**
	 * Конвертер, который разбирает исходные данные в соответствии с
	 * XML-описанием.
	 */
	protected ResultConverter resultConverter;
	
	/**
	 * Runs init() with no source, so the String and File constructors set their source only after
	 * init() has run; this works because the converter is created lazily on the first fetch.
	 */
	public XMLListModel(Session session, Object listId){this(session, listId, (InputSource) null);} 
	
	public XMLListModel(Session session, Object listId, InputSource xmlSource){
		super(session, listId);
		setXmlSource(xmlSource);
		try{
			init();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}

	public XMLListModel(Session session, Object listId, String stringSource){
		this(session, listId); setStringSource(stringSource);
	}

	public XMLListModel(Session session, Object listId, File fileSource){
		this(session, listId); setFileSource(fileSource);
	}
	
	/**
	 * Инициализация объекта-списка. 
	 */
	protected void init(){
		// Read from the session metadata property; this class stores the factory but does not call
		// it itself.
		setFilterProcessorFactory((FilterProcessorFactory) getSession()
				.getSessionMetaData().getProperty(SessionMetaData.PROPERTY_FILTER_PROCESSOR_FACTORY));
		// The element class comes from the class mapping of the list id, as in SQLListModel.
		setElementClass(getSession().getSessionMetaData().getClassMapping().getMapping(getId()));
	}
	
	/**
	 * Завершение работы списка.
	 */
	protected void close(){
		try{
			// Both checks are needed because an InputSource built from a file carries a byte
			// stream, while one built from a string carries a character stream.
			if(xmlSource != null && xmlSource.getByteStream() != null)
				xmlSource.getByteStream().close();
			if(xmlSource != null && xmlSource.getCharacterStream() != null)
				xmlSource.getCharacterStream().close();
			xmlSource = null;
			// A null converter makes the next fetchNext call open() again.
			resultConverter = null;
			super.close();
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	/**
	 * Получение источника данных.
	 */
	protected Object getSource(){return getXmlSource();}
	
	/**
	 * Создание конвертера результата.
	 * @return конвертер результата.
	 */
	protected ResultConverter createResultConverter(){
		return new XMLAnnotationResultConverter();
	}
	
	/**
	 * Открытие потока записей.
	 */
	protected void open(){
		try{
			// A new converter is created on every open and bound to getSource(); subclasses change
			// the parser or the source by overriding these two methods. Without a source the
			// converter fetches nothing.
			resultConverter = createResultConverter();
			if(getSource() != null) resultConverter.setSource(getSource());
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}

	/**
	 * Searches the MultiFilter tree recursively and stops at the first hit; for example,
	 * MultiFilter[A, MultiFilter[EmptyFilter]] gives true, and a null filter gives false.
	 */
	private boolean isContainEmptyFilter(Filter filter){
		if(filter instanceof EmptyFilter) return true;
		
		if(filter instanceof MultiFilter){
			Filter[] filters = ((MultiFilter) filter).getFilters();
			boolean containEmptyFilter = false;
			for(int i = 0; i < filters.length && !containEmptyFilter; i++){
				containEmptyFilter = isContainEmptyFilter(filters[i]);
			}
			return containEmptyFilter;
		}
		
		return false;
	}
	
	/**
	 * A filter that contains an EmptyFilter cannot match any row, so the XML is not parsed at all.
	 */
	protected boolean isNeedExecute(){
		return !isContainEmptyFilter(getFilter());
	}

	protected List fetchNext(int size){
		List list = null;
		try{
			// Returns null rather than an empty list, so callers must handle null, as
			// TransientIterator does.
			if(!isNeedExecute()) return null;
			if(resultConverter == null) open();
			list = fetchFromResultConverter(size);
		}
		catch(Exception e){
			// The message is prefixed with getErrorTrace(), which subclasses can override to
			// change the text.
			throw new SDOException(getErrorTrace() + "\n" + e.getMessage(), e);
		}
		
		return list;
	}

	protected List fetchFromResultConverter(int size){
		// Progress is reported only as 0 before the fetch and 100 after it, with no steps in
		// between.
		getSession().getProgressMonitor().setProgress(MSG_GETTING_DATA, 0);
		List list = resultConverter.fetch(size);
		getSession().getProgressMonitor().setProgress(MSG_GETTING_DATA, 100);
		return list;
	}
	
	/**
	 * Текст для сообщений об ошибки при работе с источником данных. 
	 * @return текст сообщения об ошибке.
	 */
	protected String getErrorTrace(){
		return "Ошибка при разборе xml";
	}
	
	protected int calculateRowCount(){
		return getSize();
	}
	
	public InputSource getXmlSource(){return xmlSource;}
	public void setXmlSource(InputSource xmlSource){this.xmlSource = xmlSource;}

	public void setFileSource(File fileSource){
		try{
			// The stream stays open until close(), which closes the byte stream. The parser reads
			// the bytes in the encoding the XML declares.
			setXmlSource(new InputSource(new FileInputStream(fileSource)));
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}
	
	public void setStringSource(String stringSource){
		try{
			setXmlSource(new InputSource(new StringReader(stringSource)));
		}
		catch(Exception e){
			throw SDOException.createException(e);
		}
	}

	/**
	 * The object is returned unchanged, and refresh(Object) reloads the whole list rather than
	 * that one object.
	 */
	public Object refreshObject(Object object){return object;}
	public void refresh(Object object){refresh();}

	
	public FilterProcessorFactory getFilterProcessorFactory() {
		return filterProcessorFactory;
	}

	public void setFilterProcessorFactory(FilterProcessorFactory filterProcessorFactory) {
		this.filterProcessorFactory = filterProcessorFactory;
	}

	/**
	 * Итератор транзитных (transient) объектов. 
	 */
	public Iterator transientIterator(){
		return new TransientIterator();
	}
	
	/**
	 * The constructor calls refresh() so each walk starts from the beginning. For example, if the
	 * fetches return 10, 10 and 5 rows and then none, next() yields 25 objects and the fourth
	 * fetch ends the walk.
	 */
	private class TransientIterator implements Iterator {
		private List list;
		private int index;
		private Object obj;
		private boolean eof = false;
		
		public TransientIterator(){
			refresh();
		}
		
		public boolean hasNext(){
			if(eof){
				return false;
			}
			// True when the current page is used up (index past its last element) or no page has
			// been fetched yet.
			if(list == null || index > list.size() - 1){
				list = fetchNext(getPageSize());		
				index = 0; 
				// A null or empty page marks the end: the model is refreshed once and eof stops
				// any further fetching.
				if((list == null ? 0 : list.size()) == 0){
					refresh();
					eof = true;
				}
			}
			return (list == null ? 0 : list.size()) > index;
		}
		
		public Object next(){
			if(hasNext()){
				// At the end next() returns null instead of throwing, and remove() does nothing.
				obj = list.get(index++);
				bindDefinition(obj);
				installEmbededFields(obj);
				installReferences(obj);
				return obj;
			}
			return null;
		}
		
		public void remove(){}
	}
	
	private List<String> logBuffer;

	public void setLogBuffer(List<String> logBuffer) {
		this.logBuffer = logBuffer;
	}

	public List<String> getLogBuffer() {
		return logBuffer;
	}
	
}
