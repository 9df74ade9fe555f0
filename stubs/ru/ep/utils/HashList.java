/*
 * Small working replacement for the maker's unavailable ru.ep.utils.HashList:
 * an insertion-ordered list, used here as a small LRU cache.
 */
package ru.ep.utils;

import java.util.ArrayList;

public class HashList extends ArrayList<Object> {
}
