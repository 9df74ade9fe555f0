package ru.ep.sdo.handlers;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import ru.ep.sdo.SDOException;
import ru.ep.utils.UtilsXML;

/**
 * Обработчик поля, выполняющий преобразование полученного типа
 * <code>java.lang.String</code> в <code>java.lang.String</code> через
 * запуск <code>xpath</code> выражения над полученным 
 * <code>xml</code> документом. В конструкторе данного обработчика должен быть
 * задан xpath шаблон. 
 *
 */
public class XPathFieldHandler extends AbstractSimpleFieldHandler<String, String> {
    /**
     * Compiled once in setParams and reused for every value. It stays null until setParams has
     * run.
     */
    private XPathExpression xPathExpr;
    
    @Override
    public String convertUponGet(String value) {
        return value;
    }

    @Override
    public void setParams(String[] params) {
        // super gets the params before validation. Only the first param is used as the xpath
        // pattern and extra ones are ignored. A bad pattern fails here, not on the first value.
        super.setParams(params);
        if (params == null || params.length == 0){
            throw new SDOException("For XPathFieldHandler must be set 1 param (xpath pattern)");
        }
        // получаю объект XPath
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            xPathExpr = xpath.compile(params[0]);
        } catch (XPathExpressionException ex) {
            throw new SDOException("Invalid xpath '" + params[0] + "'", ex);
        }
    }

    /**
     * Выполнение преобразования <code>String</code> в <code>String</code> через
     * запуск <code>xpath</code> выражения над полученным 
     * <code>xml</code> документом 
     * @param value значение типа <code>String</code>
     * @return значение типа <code>String</code>
     */
    @Override
    public String convertUponSet(String value) {
        // A null value passes through without parsing.
        if (value == null){
            return null;
        }
        // On an xpath evaluation error the original text is returned unchanged, so the field keeps
        // the raw XML. The result is the XPath string value, so a pattern matching no node gives
        // an empty string.
        try {
            return xPathExpr.evaluate(UtilsXML.parse(new StringReader(value)));
        } catch (XPathExpressionException ex) {
            return value;
        }
    }

    @Override
    public Class<? extends String> getJavaFieldType() {
        return String.class;
    }
    
    /**
     * Text conversions bypass the xpath. Only convertUponSet evaluates it.
     */
    @Override
    public String convertFromString(String value) {
        return value;
    }
    
    @Override
    public String convertToString(String value) {
        return value;
    }

    @Override
    public Class<? extends String> getSqlFieldType() {
        return String.class;
    }
}
