/*
 * Recognises Oracle database errors and reduces their messages to a short key. convert tries these
 * in order: the last code with one of the application prefixes, the constraint name from a
 * unique-key violation ORA-00001, the word after TAPI-1006 in ORA-20998, and the last ORA code
 * other than ORA-06512. The first non-null result wins, and null means nothing matched.
 */
package ru.ep.sdo.common;

import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.driver.OracleSQLException;

public class OracleSqlExceptionConverter implements SqlExceptionConverter {

    private static final String ORACLE_ERROR_PREFIX = "ORA";
    private static final String PACKAGE_DISCARDED_ERROR_CODE = "ORA-04068";
    private static final Pattern ORA_MESSAGE_PATTERN = Pattern.compile("ORA-\\d{5}");
    private static final String ORA_CODE_SKIP[] = new String[]{"ORA-06512"};
    /**
     * Prefixes are tried in this order, so when a message carries codes with several prefixes, the
     * earliest prefix here decides.
     */
    private final String preffixArray[] = new String[]{"RPL", "AUT", "RLL", 
                "UID", "CEN", "ETH", "MAR", "NFR", "OTH", "MTH", "REQ", "RRL",
                "REL", "DTH", "ADM", "ATR", "CRE", "INF"};

    @Override
    public boolean apply( SQLException sqlException ) {
        if( sqlException instanceof OracleSQLException ) {
            return true;

        }
        // String.valueOf turns a null message into the text null, which does not match.
        Matcher matcher = ORA_MESSAGE_PATTERN.matcher(String.valueOf(sqlException.getMessage()));
        if( matcher.find() ) {
            return true;

        }
        return false;
    }

    @Override
    public Object convert( SQLException sqlException ) {
        Object result = null;
        String messsage = sqlException.getMessage();
        int i = 0;
        for (int preffixLength = preffixArray.length; result == null && i < preffixLength; i++) {
            result = handleErrorCode(messsage, preffixArray[i]);

        }

        if( result == null ) {
            result = handleErrorOra(messsage, "ORA-00001");

        }
        if( result == null ) {
            result = handleTapi(messsage, "ORA-20998: TAPI-1006:(\\w+)");

        }
        if( result == null ) {
            result = handleErrorCode(messsage, ORACLE_ERROR_PREFIX, ORA_CODE_SKIP);

        }

        return result;
    }

    private static Object handleTapi(String errStr, String strCode) {
        Pattern pattern = Pattern.compile(strCode);
        Matcher matcher = pattern.matcher(errStr);
        if( matcher.find() ){
        	return matcher.group(1);
        }
        return null;
    }


    // ищет последний код ошибки с указанным префиксом, пропуская коды из skipCode
    private Object handleErrorCode(String errStr, String strCode, String... skipCode) {

        // A discarded package state error ORA-04068 anywhere in the message takes precedence over
        // the last ORA code.
        if( ORACLE_ERROR_PREFIX.equals(strCode) && errStr.contains(PACKAGE_DISCARDED_ERROR_CODE)) {
            return PACKAGE_DISCARDED_ERROR_CODE;

        }

        Set<String> skipCodeSet = Sets.newHashSet(skipCode);

        String messageID = null;
        int startIndex = -1;
        do {
            startIndex = errStr.lastIndexOf(strCode + "-");
            if( startIndex > -1 ) {
                messageID = errStr.substring(startIndex, startIndex + 9);
                if( skipCodeSet.contains(messageID) ) {
                    messageID = null;
                    errStr = errStr.substring(0, startIndex);

                }
            }
        } while( messageID == null && startIndex > -1 );

        return messageID;
    }

    private Object handleErrorOra(String errStr, String strORA) {
        String ukName = null;
        if( errStr.indexOf(strORA) >= 0 ) {
            ukName = stripOwner(getConstraintName(errStr));

        }

        return ukName;
    }

    private String getConstraintName(String text) {
        // Collects characters backward from the last closing bracket to its opening one. For
        // example, '(OWNER.PK_X) violated' gives OWNER.PK_X, which stripOwner turns into PK_X.
        int startIndex = text.lastIndexOf(")");
        String result = "";

        while (text.charAt(startIndex - 1) != '(') {
            result = text.charAt(startIndex - 1) + result;
            startIndex--;

        }

        return result;
    }

    private String stripOwner(String name) {
        String result = name;

        if( result.indexOf(".") != -1 ) {
            result = result.substring(result.indexOf(".") + 1);

        }

        return result;
    }

}
