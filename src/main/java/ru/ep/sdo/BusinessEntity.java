/*
 * Declares an empty interface, with no methods, that types may implement as a tag.
 */
package ru.ep.sdo;

public interface BusinessEntity
{
}
