/*
 * Orders objects for sorting. Entities with the same metadata are compared attribute by attribute
 * through their property values, identifier attributes first and then the rest, with null values
 * sorting after non-null ones. Any other pair falls back to hash code and then class name.
 */
package ru.ep.sdo.common;

import java.util.Comparator;

import ru.ep.sdo.Entity;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.EntityMetaData;

/**
 * Класс для сравнения записей
 */
public class EntityComparator implements Comparator<Object> {

	/**
	 * When true, a difference in identifier attributes decides the result at once. When false, the
	 * first differing non-identifier attribute takes precedence, and the identifier result is used
	 * only if all other attributes match.
	 */
	private final boolean equalsComparator; 

	
	public EntityComparator( boolean equalsComparator ){
		this.equalsComparator = equalsComparator;
	}
	
	public EntityComparator(){
		this( false );
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		
		if( o1 instanceof Entity && o2 instanceof Entity ){
			Entity entity1 = (Entity)o1;
			Entity entity2 = (Entity)o2;
			
			if( o1 == o2 ){
				return 0;
			}
			// Entities with missing or differing metadata cannot be compared attribute by
			// attribute, so they fall back to hash and class ordering.
			if( entity1.getMetaData() == null || !entity1.getMetaData().equals( entity2.getMetaData() ) ){
				return compareUnknown( o1, o2 );
			}
			
			int result = 0;
			
			EntityMetaData emd = entity1.getMetaData();
			//сравниваем по идентификаторам
			for( AttributeMetaData amd : emd.getAttributes() ){
				if( !Boolean.TRUE.equals( amd.getId() ) ){
					continue;
				}
				int attrResult = compareAttributes( entity1, entity2, amd.getName() );
				if( attrResult != 0 ){
					result = attrResult;
					break;
				}
			}
			
			// Example: ids 1 and 2 with differing names returns the id result -1 here, whereas
			// with the flag off the name comparison is returned.
			if( equalsComparator && result != 0 ){
				return result;
			}
			
			//сравниваем по всем не идентификаторам
			for( AttributeMetaData amd : emd.getAttributes() ){
				if( Boolean.TRUE.equals( amd.getId() ) ){
					continue;
				}
				int attrResult = compareAttributes( entity1, entity2, amd.getName() );
				if( attrResult != 0 ){
					return attrResult;
				}
			}
			
			return result;
		}
		else if( o1 == null && o2 != null ){
			return 1;
		}
		else if( o1 != null && o2 == null ){
			return -1;
		}
		else if( o1 == null && o2 == null ){
			return 0;
		}
		else {
			return compareUnknown( o1, o2 );
		}
	}
	
	private int compareUnknown( Object o1, Object o2 ){
		// Throws SDOException when hash codes and class names both match, since no order can be
		// derived.
		if( o1.hashCode() != o2.hashCode() ){
			return Integer.compare( o1.hashCode(), o2.hashCode() );
		}
		else {
			int result = o1.getClass().getName().compareTo( o2.getClass().getName() );
			if( result == 0 ){
				throw new SDOException( "Идеологическая ошибка. Обратитесь к разработчикам!\n"
						+ "o1(" + o1.getClass().getName() + ") = " + o1 + "\n" 
						+ "o2(" + o2.getClass().getName() + ") = " + o2 + "\n" );
			}
			return result;
		}
	}
	
	private int compareAttributes( Entity entity1, Entity entity2, String attributeName ){
	    Object value1 = entity1.getPropertyValue( attributeName );
	    Object value2 = entity2.getPropertyValue( attributeName );
	    if( value1 == null && value2 != null ){
	    	return 1;
	    }
	    if( value1 != null && value2 == null ){
	    	return -1;
	    }
	    if( value1 == null && value2 == null ){
	    	return 0;
	    }
	    // Neither value is null here. A value1 that is not Comparable falls back to the negated
	    // reverse comparison, and two non-Comparable values count as equal.
	    if( value1 instanceof Comparable ){
	    	return ((Comparable)value1).compareTo( value2 );
	    }
	    if( value2 instanceof Comparable ){
	    	return - ((Comparable)value2).compareTo( value1 );
	    }
	    return 0;
	}

}
