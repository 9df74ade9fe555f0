/*
 * Stores a byte array as hexadecimal text on the SQL side through Utils.byte2hex and hex2byte. The
 * plain string conversions give and take that same hex text.
 */
package ru.ep.sdo.handlers;

import ru.ep.sdo.common.Utils;

public class ByteArrayFieldHandler extends AbstractSimpleFieldHandler<byte[], String> {

    @Override
    public String convertUponGet(byte[] obj) {
        return Utils.byte2hex(obj);
    }

    @Override
    public byte[] convertUponSet(String obj) {
        return Utils.hex2byte(obj);
    }

    @Override
    public Class<byte[]> getJavaFieldType() {
        return byte[].class;
    }

    @Override
    public Class<String> getSqlFieldType() {
        return String.class;
    }

    @Override
    public byte[] convertFromString(String value) {
        return convertUponSet(value);
    }

    @Override
    public String convertToString(byte[] value) {
        return convertUponGet(value);
    }
}
