package ru.ep.sdo.lob.clob;

import java.io.Reader;

import ru.ep.sdo.lob.SDOLob;

/**
 * Clob для передачи данных.
 *
 * @see SDOLob
 */
public interface SDOClob extends SDOLob {

    /**
     * Returns the content as characters; the caller closes the reader.
     */
    public Reader getCharacterStream();
}
