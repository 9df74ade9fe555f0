package ru.ep.sdo.list;

import com.google.common.io.CharStreams;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ep.sdo.Entity;
import ru.ep.sdo.ObjectNotFoundException;
import ru.ep.sdo.SDOException;
import ru.ep.sdo.annotations.ColumnType;
import ru.ep.sdo.annotations.Handler;
import ru.ep.sdo.annotations.Xml;
import ru.ep.sdo.common.StatementExecutor;
import ru.ep.sdo.common.Utils;
import ru.ep.sdo.common.UtilsSQL;
import ru.ep.sdo.converters.ResultConverter;
import ru.ep.sdo.converters.SQLAnnotationsResultConverter;
import ru.ep.sdo.def.AttributeMetaData;
import ru.ep.sdo.def.AttributeMetaDataList;
import ru.ep.sdo.def.MasterDetailMetaData;
import ru.ep.sdo.def.ViewMetaData;
import ru.ep.sdo.filter.EqualFilter;
import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.sql.SQLEntityMetaData;
import ru.ep.sdo.sql.SQLSession;
import ru.ep.utils.RandomGUID;

/**
 * Загрузчик, позволяющий выполнять SQL запрос и и получать готовые классы <br>
 *
 * @see ListModel
 */
public class SQLListModel extends XMLListModel {
    //Префикс перед автоматически сгенерированными переменными в запросе
    private static final String LOG_VARIABLE_PREFIX = "VAR";
    private static final String TABLE_ALIAS_PREFIX = "T_SDO_";
    private static final int MAX_TABLE_ALIAS_PREFIX_NUMBER = 1000;
    private static final String TABLE_ALIAS_SEPARATOR = "$";

    private final Logger logger;
    private final Logger timeLogger;
    private final Logger sqlLogger;

    private static final int SQL_MAX_IDENTIFIER_LENGTH = 30;
    private static final int DEFAULT_FETCH_SIZE = 100;

    public static final char SEPARATOR = '$';

    private String sqlString; // текст SQL запроса без order by
    private PreparedStatement statement; // ссылка на PreparedStatment, используемая списком 
    private ResultSet resultSet;
    private String[] fieldNames; // имена полей, возвращаемых запросом

    private String[] xmlNames; // алиасы в запросе, соответствующие именам полей

    /*
     * Дополнительные колонки обработчиков, ключ - поле сущности
     */
    private HashMap<Field, String[]> extraColumnsNames;

    /*
     * Тоже для хэш мапы. Здесь хранятся сгенерированные имена колонок в запросе
     * для extraColumns
     */
    private HashMap<Field, String[]> generateExtraColumnsNames;

    private AttributeMetaDataList primaryAttributes; // primary key полей

    /*
     * Загрузчик списка по primary key
     */
    private SQLListModel primaryListModel;

    // Алгоритм подсчета количества записей при фильтрации/детализации
    public enum RowCountPolicy {
        // Количество записей вычисляется в том же запросе (COUNT(1) OVER())
        SAME_QUERY,

        // Выполняется исходный запрос, потом подсчет количества записей в
        // отдельном запросе
        SEPARATE_QUERY
    }

    // Сгенерированный запрос
    private String executedSql = null;

    /*
     * Сгенерированные параметры запроса, на случай если выброшено исключение,
     * то параметры запроса можно будет получить с помощью getErrorTrace
     */
    private Object[] executedParams = null;
    private String queryAlias; // алиас для таблицы, получаемой при выполнение того запроса, что вы написали в .view

    private Class storedClass;

    // Флаг, говорящий о том, что вместо загрузки полей класс грузится в виде XML
    private boolean useXml;

    /*
     * Size of the fetch of the ResultSet.
     */
    private int fetchSize;

    /*
     * LOB prefetching policy
     */
    private int lobFetchSize;

    // Алгоритм получения количества записей при фильтрации/детализации
    private RowCountPolicy rowCountPolicy = RowCountPolicy.SEPARATE_QUERY;
    private String rowCountAlias;
    private String rowCountTableAlias;
    private String info;

    /**
     * Использование oracle.jdbc.OraclePreparedStatement.defineColumnType
     */
    private boolean useColumnTypes;

    /**
     * Использование ранее считанных oracle.jdbc.OraclePreparedStatement.defineColumnType для кэширования значений
     */
    private int[] defineColumnTypes;


    /**
     * Constructor
     * @param session сессия
     * @param listId имя списка
     */
    public SQLListModel(SQLSession session, Object listId) {
        super(session, listId);
        String className = SQLListModel.class.getName() + (listId != null ? "." + listId.toString() : "");
        logger = LoggerFactory.getLogger(className);
        timeLogger = LoggerFactory.getLogger("time." + className);
        sqlLogger = LoggerFactory.getLogger(className);

        // Each instance gets random aliases with distinct prefixes; replaceAliases later renames
        // them to short names in the executed SQL.
        queryAlias = createAlias("T");
        rowCountAlias = createAlias("RC");
        rowCountTableAlias = createAlias("TRC");
        setFetchSize(DEFAULT_FETCH_SIZE);
        setUseXml(session.isUseXmlOnLoad());
    }

    /**
     * Конструктор с заданным текстом запроса
     *
     * @param aSession сессия
     * @param sql      запрос
     * @param listId   имя репозитария, используемого этим списком
     */
    public SQLListModel(SQLSession aSession, String sql, Object listId) {
        this(aSession, listId);
        sqlString = sql;
    }

    /**
     * @return Флаг использования oracle.jdbc.OraclePreparedStatement.defineColumnType
     */
    public boolean isUseColumnTypes() {
        return useColumnTypes;
    }

    /**
     * Использовать ли entitiy-аннотации column-type для создания Entity
     *
     * @param useDefineTypes флаг использования oracle.jdbc.OraclePreparedStatement.defineColumnType
     */
    public void setUseColumnTypes(boolean useDefineTypes) {
        this.useColumnTypes = useDefineTypes;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    /**
     * @return LOB fetch policy
     */
    public int getLobFetchSize() {
        return lobFetchSize;
    }

    /**
     * Sets LOB fetch policy
     *
     * @param lobFetchSize LOB fetch policy
     */
    public void setLobFetchSize(int lobFetchSize) {
        this.lobFetchSize = lobFetchSize;
    }

    /**
     * Создание алиаса, подходящего для SQL (длиной не более SQL_MAX_IDENTIFIER_LENGTH)
     *
     * @param prefix префикс алиаса, используется для того, чтобы отличать алиасы разной природы
     * @return алиас
     */
    private static String createAlias(String prefix) {
        String guid = RandomGUID.newValue();
        int length = guid.length() + prefix.length();
        String alias;
        if (length > SQL_MAX_IDENTIFIER_LENGTH) {
            // Keeps the prefix and trims the GUID from its front, so the alias is exactly
            // SQL_MAX_IDENTIFIER_LENGTH long. For example, prefix "TRC" with a 32-character GUID
            // gives length 35; the first 5 GUID characters are dropped, leaving 3 + 27 = 30.
            alias = prefix + guid.substring(length - SQL_MAX_IDENTIFIER_LENGTH);
        } else {
            alias = prefix + guid;
        }
        return alias;
    }

    /**
     * Заполнение массива алиасов, которые возможно встречаются в запросе
     * @param aliases массив алиасов
     */
    private void fillQueryAliases(List<String> aliases) {
        // Aliases are collected depth-first over the detail tree. The contains check stops the
        // walk at any list whose alias is already recorded. That covers lists that share an alias
        // after copyListParameters.
        if (!aliases.contains(queryAlias)) {
            aliases.add(queryAlias);

            if (getDetails() != null) {
                for (SDOListModel detailListModel : getDetails()) {
                    if (detailListModel instanceof SQLListModel) {
                        ((SQLListModel) detailListModel).fillQueryAliases(aliases);
                    }
                }
            }
        }
    }

    /**
     * Замена алиасов на алиасы, в которых заведомо нет пересечения алиасов с алиасами из внутренних запросов
     */
    private void replaceAliases() {
        // Массив алиасов, которые возможно встречаются в запросе
        ArrayList<String> aliases = new ArrayList<>();
        fillQueryAliases(aliases);

        // найдем число, такое что ни одно поле в запросе не содержит TABLE_ALIAS_PREFIX + число
        int prefixNumber;
        // Finds the smallest n from 1 to MAX_TABLE_ALIAS_PREFIX_NUMBER for which "T_SDO_" + n does
        // not occur anywhere in the SQL text. For example, if the SQL already contains "T_SDO_1"
        // but not "T_SDO_2", n becomes 2. contains is a plain substring test, so "T_SDO_12" in the
        // text also blocks n = 1.
        for (prefixNumber = 1; prefixNumber <= MAX_TABLE_ALIAS_PREFIX_NUMBER && executedSql.contains(TABLE_ALIAS_PREFIX + prefixNumber); prefixNumber++) {}

        // When all candidates up to MAX_TABLE_ALIAS_PREFIX_NUMBER occur in the text, the generated
        // aliases are left as they are and only a warning is logged.
        if (prefixNumber > MAX_TABLE_ALIAS_PREFIX_NUMBER) {
            logger.warn("Can't calculated alias prefix");
        } else {
            // Префикс, он содержит в виде идентификатора число, такое что ни одно поле в запросе не содержит TABLE_ALIAS_PREFIX + число
            String prefix = TABLE_ALIAS_PREFIX + prefixNumber + TABLE_ALIAS_SEPARATOR;

            // Количество заменяемых алиасов
            int aliasCount = aliases.size();
            for (int i = 0; i < aliasCount; i++) {
                // Each collected alias is replaced everywhere by prefix + (i + 1). The alias of
                // this list becomes e.g. "T_SDO_2$1" and the first detail alias "T_SDO_2$2". The
                // replacement is literal text, and the order follows fillQueryAliases, with this
                // list first.
                executedSql = executedSql.replace(aliases.get(i), prefix + (i + 1));
            }
        }
    }


    /**
     * @return блок комменатрия, помещаемый в результирующий SQL
     */
    private String getInfo() {
        // The header comment is built once and then appears at the start of every UNION branch.
        if (info == null) {
            info = "/*\n * id = " + getId() + "\n * class = " + getElementClass().getName() + "\n */\n";
        }
        return info;
    }

    /**
     * Копирование параметров списка
     * @param destinationList список, куда нужно скопировать параметры
     */
    @Override
    public void copyListParameters(MasterDetailListModel destinationList) {
        super.copyListParameters(destinationList);
        if (destinationList instanceof SQLListModel) {
            SQLListModel sqlListModel = (SQLListModel) destinationList;
            // The copy receives the same aliases, so clauses this list has already turned into SQL
            // with processClauseString stay valid for the copy.
            sqlListModel.queryAlias = queryAlias;
            sqlListModel.rowCountAlias = rowCountAlias;
            sqlListModel.rowCountTableAlias = rowCountTableAlias;
        }
    }

    /**
     * Разбор mapping для получения списка полей и их типов из класс-дескриптора
     */
    @Override
    protected void init() {
        super.init();
        parseMapping();
        parseSQLMapping();
    }

    /**
     * Разбор mapping для получения списка полей и их типов из класс-дескриптора
     */
    protected void parseMapping() {
        extraColumnsNames = new HashMap<>();
        generateExtraColumnsNames = new HashMap<>();
        List<String> fieldList = null;
        Object listId = getId();

        storedClass = getSession().getSessionMetaData().getClassMapping().getMapping(listId);

        try {
            // A throwaway instance is created only to ask for its field names. Any failure,
            // including a missing class mapping, becomes an SDOException naming the list.
            fieldList = Arrays.asList(((Entity) storedClass.newInstance()).getFieldNames());
        } catch (Exception e) {
            throw SDOException.createException(String.format("Parsing mapping failed for listId=%s, storedClass=%s", listId, storedClass == null ? "null" : storedClass.getName()), e);
        }

        //Заведем временные массивы, в которых будем собирать имена полей и xml
        ArrayList<String> resultFieldNames = new ArrayList<>();
        ArrayList<String> resultXmlNames = new ArrayList<>();

        Field[] fields = Utils.getDeclaredFields(storedClass);
        for (Field field : fields) {

            // Если поле возвращено запросом и помечено аннотацией xml, то начинаем его обрабатывать
            Xml xml = field.getAnnotation(Xml.class);
            // A field enters the mapping only if it has @Xml and is also listed by the entity's
            // getFieldNames. fieldNames and xmlNames stay parallel: index i of one matches index i
            // of the other.
            if (xml != null) {
                int index = fieldList.indexOf(field.getName());
                if (index != -1) {
                    resultFieldNames.add(field.getName());
                    resultXmlNames.add(xml.name().trim());
                }
            }

            // Обраблтка хэндлера. Носмотрим есть ли у хэндлера дополнительные поля
            Handler handler = field.getAnnotation(Handler.class);
            if (handler != null) {
                // Забираем имена колонок
                String[] extraColumns = handler.extraColumns();

                // Если они есть
                if (extraColumns != null && extraColumns.length > 0) {
                    // то заполняем список этими колонками
                    extraColumnsNames.put(field, extraColumns);

                    // далее пытаемся сгенерить имена колонок, с которыми мы эти extra будем обявлять в самом запросе
                    String[] generateExtraColumns = new String[extraColumns.length];
                    for (int j = 0; j < generateExtraColumns.length; j++) {
                        // Takes the first 30 characters of "COL_" plus a GUID so that each
                        // generated column name fits the identifier limit. This requires the GUID
                        // to be at least 26 characters long, otherwise substring throws.
                        generateExtraColumns[j] = ("COL_" + RandomGUID.newValue()).substring(0, SQL_MAX_IDENTIFIER_LENGTH);
                    }
                    generateExtraColumnsNames.put(field, generateExtraColumns);
                }
            }
        }

        fieldNames = resultFieldNames.toArray(new String[resultFieldNames.size()]);
        xmlNames = resultXmlNames.toArray(new String[resultXmlNames.size()]);

        try {
            setElementClass(storedClass);
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Разбор mapping для получения SQL запроса
     */
    protected void parseSQLMapping() {
        SQLEntityMetaData entityMetaData = getSession().getSessionMetaData().getEntityMapping().getMapping(getId());

        //Получение отображения
        ViewMetaData viewMetaData = getSession().getSessionMetaData().getViewMapping().getMapping(getId());
        //Получение select
        sqlString = viewMetaData .getSelect();
        //Получение order by
        setOrderClause(viewMetaData .getOrderBy());

        primaryAttributes = new AttributeMetaDataList();
        AttributeMetaDataList attributeList = entityMetaData.getAttributes();
        for (int i = 0; i < attributeList.size(); i++ ) {
            AttributeMetaData attribute = attributeList.get(i);
            // Attributes whose id flag is Boolean.TRUE form the key used by refreshObject; a null
            // flag counts as not part of the key.
            if (Boolean.TRUE.equals(attribute.getId())) {
                primaryAttributes.add(attribute);
            }
        }
    }

    /**
     * Составление SQL запроса для выборки полей
     *
     * @return запрос
     */
    protected String getSelect() {
        StringBuilder select = new StringBuilder();
        // Tree queries use DISTINCT.
        if (isRecursion()) {
            select.append("SELECT DISTINCT\n");
        }
        else {
            select.append("SELECT \n");
        }

        // Формирование перечня полей
        for (int i = 0; i < xmlNames.length; i++) {
            if (i > 0) {
                select.append(",\n");
            }
            select.append("       " + xmlNames[i]);
        }

        // А теперь сгенерим имена колонок, которые используются в extra
        for (Field field : extraColumnsNames.keySet()) {
            String[] extraColumns = extraColumnsNames.get(field);
            String[] generateExtraColumns = generateExtraColumnsNames.get(field);

            for (int i = 0; i < extraColumns.length; i++) {
                select.append(",\n");
                // Extra handler columns are selected under generated names, and the converter
                // receives generateExtraColumnsNames to read them back.
                select.append("       " + extraColumns[i] + " AS " + generateExtraColumns[i]);
            }
        }

        select.append("\nFROM   (\n");
        select.append(sqlString);
        // The view's own SQL is wrapped as an inline view under queryAlias, which every processed
        // clause refers to.
        select.append("       ) " + queryAlias + "\n");

        return select.toString();
    }

    public boolean isUseXml() {
        return useXml;
    }

    public void setUseXml(boolean useXml) { 
        this.useXml = useXml;
    }

    /**
     * Составление SQL запроса без order by
     *
     * @return запрос
     */
    protected String getSqlWithoutOrder() {
        // Формирование info, select
        StringBuilder sql = new StringBuilder(getInfo());
        sql.append(getSelect());

        // Формирование WHERE (без учета details)
        StringBuilder whereClause = new StringBuilder();

        // Формирование условия WHERE, заданного в описании отображения
        processWhereClause(whereClause);

        // Формирование условия WHERE, заданного фильтром
        processFilterClause(whereClause, getFilter());

        // Формирование условия на master-detail связь
        processMasterDetailClause(whereClause);

        // Формирование details select-ов
        StringBuilder detailSql = new StringBuilder();
        // Each detail produces a full copy of this list's SELECT with its own WHERE plus the
        // detail condition, and the copies are joined with UNION. getParams produces bind values
        // in exactly this order, so any change here must be mirrored there.
        SDOListModel[] detailListModels = getDetails();
        for (int i = 0; i < detailListModels.length; i++) {
            if (i > 0) {
                detailSql.append("\nUNION\n");
            }

            SQLListModel detailListModel = (SQLListModel) detailListModels[i];
            StringBuilder newWhereClause = new StringBuilder();
            newWhereClause.append(whereClause);
            processDetailClause(newWhereClause, detailListModel);

            detailSql.append(sql);
            detailSql.append(newWhereClause);
        }

        // Формирование narrow select-а, если для его формирования
        // использовался другой фильтр
        StringBuilder narrowSql = new StringBuilder();
        StringBuilder newWhereClause = new StringBuilder();
        newWhereClause.append(whereClause);
        processFilterClause(newWhereClause, getNarrowFilter());
        narrowSql.append(sql);
        narrowSql.append(newWhereClause);

        // Окончательная сборка поулчившегося запроса
        if (detailSql.length() == 0) {
            detailSql.append(narrowSql);
        }
        else if (getNarrowFilter() != null) {
            detailSql.append("\nUNION\n");
            detailSql.append(narrowSql);
        }
        return detailSql.toString();
    }          

    /**
     * Составление SQL запроса
     *
     * @return запрос
     */
    protected String getSql() {
        StringBuilder sql = new StringBuilder();

        // SAME_QUERY wraps the query so that every row also carries the total row count under
        // rowCountAlias. calculateRowCount then reads it from the current row instead of running a
        // second query.
        if (rowCountPolicy == RowCountPolicy.SAME_QUERY) {
            // Формирование initial select
            sql.append("SELECT ").append(rowCountTableAlias).append(".*,\n");
            sql.append("       COUNT(1) OVER() AS ").append(rowCountAlias);
            sql.append("\nFROM (\n");
            sql.append(getSqlWithoutOrder());
            sql.append("       ) ").append(rowCountTableAlias);
        }
        else {
            sql.append(getSqlWithoutOrder());
        }

        //Формирование order by
        String[] sortedFields = getSortedFields();
        if (sortedFields != null && sortedFields.length > 0) {
            sql.append("\nORDER BY ");
            for (int i = 0; i < sortedFields.length; i ++) {
                if (i > 0) {
                    sql.append(", ");
                }
                int direction = getSortDirection(sortedFields[i]);
                int nullParam = getNullParam(sortedFields[i]);

                // direction: 1 - по возрастанию, -1 - по убыванию;
                // nullParam: -1 - NULL считаются наименьшими, 1 - наибольшими
                if (direction == 1) {
                    sql.append(getColumnByField(sortedFields[i]) + " ASC");
                    if (nullParam == -1) {
                        sql.append(" NULLS FIRST");
                    }
                    else if (nullParam == 1) {
                        sql.append(" NULLS LAST");
                    }
                }
                else if (direction == -1) {
                    sql.append(getColumnByField(sortedFields[i]) + " DESC");
                    if (nullParam == -1) {
                        sql.append(" NULLS LAST");
                    }
                    else if (nullParam == 1) {
                        sql.append(" NULLS FIRST");
                    }
                }
            }
        }
        else {
            // The configured order clause is used only when no sort fields are set, and its
            // $field$ references are resolved to bare column names, as sort fields are, since the
            // alias is out of scope once the query is wrapped or joined with UNION.
            String orderClause = getOrderClause();
            if (orderClause != null && orderClause.length() > 0) {
                sql.append("\nORDER BY " + processClauseString(orderClause).replace(queryAlias + ".", "") + "\n");
            }
        }

        return sql.toString();
    }

    /**
     * Добавление блока WHERE
     *
     * @param buffer      куда добавить
     * @param whereClause блок WHERE
     */
    private void appendWhereClause(StringBuilder buffer, String whereClause) {
        // Null or empty clauses add nothing. The first non-empty clause opens WHERE and later ones
        // are joined with AND, each in parentheses so its own OR logic is kept.
        if (whereClause != null && whereClause.length() > 0) {
            if (buffer.length() == 0) {
                buffer.append("WHERE ");
            }
            else {
                buffer.append(" AND ");
            }
            buffer.append("(");
            buffer.append(whereClause);
            buffer.append(")");
        }
    }

    /**
     * Добавление условия WHERE, заданного в описании отображения
     *
     * @param buffer куда добавить
     */
    private void processWhereClause(StringBuilder buffer) {
        appendWhereClause(buffer, processClauseString(getWhereClause()));
    }

    /**
     * Добавление условия на master-detail связь
     *
     * @param buffer куда добавить
     */
    private void processMasterDetailClause(StringBuilder buffer) {
        MasterDetailMetaData masterDetailMetaData = getMasterDetailMetaData(masterListId, getId());
        if (masterDetailMetaData != null) {
            appendWhereClause(buffer, processClauseString(masterDetailMetaData.getWhereClause()));
        }
    }

    /**
     * Добавление условия WHERE, заданного фильтром.<br>
     * Если получение блока WHERE из фильтра окажется дорогой операцией, то
     * как вариант можно создавать такие блоки при установке фильтра.
     *
     * @param buffer куда добавить
     * @param filter фильтр
     */
    private void processFilterClause(StringBuilder buffer, Filter filter) {
        if (filter != null) {
            String filterClause = getFilterProcessorFactory().getProcessor(filter).process(filter);
            appendWhereClause(buffer, processClauseString(filterClause));
        }
    }

    /**
     * Замена одиночной переменной в запросе значением
     * 
     * @param sql запрос
     * @param index индекс переменной
     * @param str значение переменной
     */
    private void replaceParam(StringBuilder sql, int index, String str) {
        int pos = UtilsSQL.indexOf(sql.toString(), index);
        if (pos == -1) {
            logger.warn("index {} for param {} not found\n{}", new Object[] {index, str, sql});
        } else {
            // Exactly one character at the found position is replaced by the column expression.
            // When the position is not found, the SQL stays unchanged and only a warning is
            // logged.
            sql.replace(pos, pos + 1, str);
        }
    }


    /**
     * Добавление условия на master-detail связь к подчиненному запросу
     *
     * @param buffer      куда добавить
     * @param detailListModel список, представляющий подчиненный запрос
     */
    private void processDetailClause(StringBuilder buffer, SQLListModel detailListModel) {
        MasterDetailMetaData masterDetailMetaData = getMasterDetailMetaData(getId(), detailListModel.getId());
        List<MasterDetailMetaData> links = masterDetailMetaData.getLinks();
        // With no links nothing is added, so this detail's UNION branch carries only this list's
        // own conditions.
        if (links.size() == 0) {
            return;
        }

        // Есть ли у master-detail связи с позицией внутри SQL запроса (<link><paramIndex>)
        boolean paramIndexExists = false;

        for (int j = 0; j < links.size() && !paramIndexExists; j++) {
            MasterDetailMetaData link = links.get(j);
            paramIndexExists = link.getParamIndex() != -1;
        }

        // Проверяем, что если есть позиции внутри SQL запроса (<link><paramIndex>),
        // то задано и общее условие WhereClause
        if (masterDetailMetaData.getWhereClause() == null && paramIndexExists) {
            throw new SDOException("В master-detail \"" + masterDetailMetaData.getMaster() +
                    "\" - \"" + masterDetailMetaData.getDetail() + "\" не задан whereClause, но существуют link с paramIndex");
        }

        // Tree mode without paramIndex builds an Oracle hierarchical query. It starts at rows
        // whose master link columns are IN the detail query's link columns, then follows the link
        // of this list with itself.
        if (isRecursion() && !paramIndexExists) {
            // Работа с древовидным списком
            // Формирование условия для поиска master-записей
            StringBuilder masterClause = new StringBuilder();
            masterClause.append("(");
            for (int j = 0; j < links.size(); j++) {
                MasterDetailMetaData link = links.get(j);
                if (j > 0) {
                    masterClause.append(", ");
                }
                masterClause.append(processClauseString(fieldInClause(link.getMaster())));
            }
            masterClause.append(")");

            // Формирование select-а для поиска detail-записей
            StringBuilder detailClause = new StringBuilder();
            detailClause.append("SELECT ");
            for (int j = 0; j < links.size(); j++) {
                MasterDetailMetaData link = links.get(j);
                if (j > 0) {
                    detailClause.append(",\n");
                    detailClause.append("       ");
                }
                detailClause.append(detailListModel.processClauseString(fieldInClause(link.getDetail())));
            }
            detailClause.append("\n");
            detailClause.append("FROM   (\n");
            detailClause.append(detailListModel.getSqlWithoutOrder());
            detailClause.append("       ) " + detailListModel.queryAlias + "\n");

            // Получение перечня связующих полей для буфера
            links = getMasterDetailMetaData(getId(), getId()).getLinks();

            // Формирование условия START WITH *** IN (*** )
            buffer.append("START  WITH ");
            buffer.append(masterClause);
            buffer.append(" IN\n");
            buffer.append("            (");
            buffer.append(detailClause);
            buffer.append("            )\n");

            // Формирование условия CONNECT BY PRIOR *** = *** AND PRIOR *** = *** ...
            buffer.append("CONNECT BY PRIOR ");
            for (int j = 0; j < links.size(); j++) {
                MasterDetailMetaData link = links.get(j);
                if (j > 0) {
                    buffer.append(" AND ");
                }
                buffer.append(processClauseString(fieldInClause(link.getDetail())));
                buffer.append(" = ");
                buffer.append(processClauseString(fieldInClause(link.getMaster())));
            }
        }
        else {
            StringBuilder whereClause = new StringBuilder(); 

            // Формирование условия на master-detail связь
            StringBuilder existsSql = new StringBuilder();
            existsSql.append("SELECT 1\n");
            existsSql.append("FROM   (\n");
            existsSql.append(detailListModel.getSqlWithoutOrder());
            existsSql.append("       ) " + detailListModel.queryAlias + "\n");

            // Формирование WHERE для EXISTS (SELECT 1 FROM ( ***RecursionQuery*** ) Tx )
            // из условия master-detail связи
            if (masterDetailMetaData.getWhereClause() != null) {
                // The where clause is processed with the detail list's field mapping, so its
                // $field$ references resolve to the detail alias.
                existsSql.append("WHERE " + detailListModel.processClauseString(masterDetailMetaData.getWhereClause()) + "\n");
            }

            // Определение количества параметров в запросе
            int detailParamsCount = detailListModel.getParams().length;
            int countReplaceParams = 0;

            // Формирование условий на связующие поля 
            for (int i = 0; i < links.size(); i++) {
                MasterDetailMetaData link = links.get(i);

                // Для каждой связи нужна пара полей - из master и detail 
                String masterColumn = processClauseString(fieldInClause(link.getMaster()));
                String detailColumn = detailListModel.processClauseString(fieldInClause(link.getDetail()));

                // Если paramIndex не определен, строим условие вида argument1 = argument2
                if (link.getParamIndex() == -1) {
                    String clause = detailColumn + " = " + masterColumn;
                    // Добавляем в whereClause
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(clause);
                } else {
                    // Если paramIndex задан, подставляем колонку master вместо параметра detail-запроса
                    replaceParam(existsSql, detailParamsCount + link.getParamIndex() - countReplaceParams, masterColumn);
                    countReplaceParams++;
                }
            }

            // Links without paramIndex are joined with AND. They extend the metadata whereClause
            // when there is one, or form the WHERE on their own.
            if (whereClause.length() > 0)
            {
                // Если есть нереализованные связи, добавляем в конец существующего запроса
                if (masterDetailMetaData.getWhereClause() != null) {
                    existsSql.append("AND " + whereClause + "\n");
                } else {
                    existsSql.append("WHERE " + whereClause + "\n");
                }
            }
            //поддержка Oracle-нотации для рекурсивной выборки
            if (isRecursion()) {
                // Получение перечня связующих полей для буфера
                links = getMasterDetailMetaData(getId(), getId()).getLinks(); 

                // Формирование условия START WITH EXISTS:
                buffer.append("START WITH EXISTS");
                // Подстановка ***RecursionQuery***
                buffer.append("            (");
                buffer.append(existsSql);
                buffer.append("            )\n");


                // Формирование условия CONNECT BY PRIOR *** = *** AND PRIOR *** = *** ...
                buffer.append("CONNECT BY PRIOR ");
                for (int j = 0; j < links.size(); j++) {
                    MasterDetailMetaData link = links.get(j);
                    if (j > 0) buffer.append(" AND ");
                    buffer.append(processClauseString(fieldInClause(link.getDetail())));
                    buffer.append(" = ");
                    buffer.append(processClauseString(fieldInClause(link.getMaster())));
                }            
            }
            //просто предикат вида EXISTS()
            else {     
                // Формирование условия EXISTS:
                StringBuilder clause = new StringBuilder();
                clause.append(" EXISTS\n");
                // Подстановка ***SqlSubQuery***
                clause.append("            (");
                clause.append(existsSql);
                clause.append("            )\n");

                // Добавляем в условие
                appendWhereClause(buffer, clause.toString());
            }
        }
    }

    /**
     * Обновление объекта
     *
     * @param o сущность
     */
    @Override
    public Object refreshObject(Object o) {
        Entity entity = (Entity) o;
        // Re-reads one entity through a new list over this list's SQL without ORDER BY. This
        // list's parameters are bound as its where params, and it is filtered by equality on every
        // primary key attribute taken from the entity.
        SQLListModel primaryListModel = new SQLListModel((SQLSession) getSession(), getSqlWithoutOrder(), this.getId());
        // That SQL exposes the handlers' extra columns only under this list's generated names, so
        // the new list selects and reads them by those names.
        primaryListModel.extraColumnsNames = generateExtraColumnsNames;
        primaryListModel.generateExtraColumnsNames = generateExtraColumnsNames;
        primaryListModel.setWhereClauseParams(getParams());

        ArrayList<String> fieldNames = new ArrayList<>();
        ArrayList<Object> fieldValues = new ArrayList<>();
        for (int i = 0; i < primaryAttributes.size(); i++) {
            AttributeMetaData attribute = primaryAttributes.get(i);
            String name = attribute.getName();
            fieldNames.add(name);
            fieldValues.add(entity.getPropertyValue(name));
        }

        Filter primaryFilter = new EqualFilter();
        primaryFilter.setOperation(Filter.OPERATION_AND);
        primaryFilter.setFieldNames(fieldNames.toArray(new String[fieldNames.size()]));
        primaryFilter.setFieldValues(fieldValues.toArray());
        primaryListModel.setFilter(primaryFilter);
        primaryListModel.fetchAllImmediate();

        // Returns null when the row no longer exists; with several matches the first one is used.
        if (primaryListModel.getSize() == 0)
            return null;
        else
            return primaryListModel.get(0);

    }

    /**
     * Обновление объекта
     *
     * @param o сущность
     */
    @Override 
    public void refresh(Object o) {
        // Logging is switched off for the re-read and restored on the failed, the missing-row and
        // the normal path.
        boolean old = isLogging();
        setLogging(false);

        Object newObject;
        try {
            newObject = refreshObject(o);
        } catch (RuntimeException e) {
            setLogging(old);
            throw e;
        }

        if (newObject == null) {
            // A row that has vanished is removed from the list before ObjectNotFoundException is
            // thrown.
            remove(o);

            // Не забываем уменьшить rowCount, поскольку на нём далее основывается расчёт числа страниц.
            if (isRowCountPerformed)
                rowCount--;

            setLogging(old);
            throw new ObjectNotFoundException("Данной сущности уже нет в БД");

        }

        Entity entity = (Entity) o;
        // The existing instance is updated in place, so references held elsewhere see the new
        // values.
        entity.copyFields((Entity) newObject);
        setLogging(old);
    }

    /**
     * Дополнение target значениями null до размера sample
     *
     * @param target дополняемый список
     * @param sample список-образец
     */
    private static <T, S> void ensureSameSize(ArrayList<T> target, ArrayList<S> sample) {
        // Types may be shorter than values, and the missing types become null. A type list longer
        // than the value list throws IllegalStateException.
        if (sample.size() < target.size())
            throw new IllegalStateException();
        else if (target.size() < sample.size()) {
            int diff = sample.size() - target.size();
            target.addAll(Collections.nCopies(diff, (T) null));
        }
    }

    /**
     * Возвращает параметры запроса
     *
     * @return параметры запроса
     */
    protected Object[] getParams() {
        return getParams(null);
    }
    /**
     * Values are collected in the order the markers appear in getSqlWithoutOrder: view where
     * params, filter values, master params, then one branch per detail, then the narrow branch.
     * Types are kept as a parallel list padded with null, so index i of both lists refers to the
     * same marker.
     */
    protected Object[] getParams(List<Integer> resultParamTypes) {
        ArrayList<Object> params = new ArrayList<>();
        ArrayList<Integer> paramTypes = new ArrayList<>();

        params.addAll(Arrays.asList(getWhereClauseParams()));
        paramTypes.addAll(Arrays.asList(getWhereClauseParamTypes()));
        ensureSameSize(paramTypes, params);

        if (getFilter() != null) {
            params.addAll(Arrays.asList(getFilter().getFieldValues()));
            paramTypes.addAll(Arrays.asList(getFilter().getFieldTypes()));
            ensureSameSize(paramTypes, params);
        }

        //TODO: Добавить что-то подобное getNarrowWhereClauseParams()
        params.addAll(Arrays.asList(getMasterParams()));
        ensureSameSize(paramTypes, params);

        ArrayList<Object> detailParams = new ArrayList<>();
        ArrayList<Integer> detailParamTypes = new ArrayList<>();
        SDOListModel[] detailListModels = getDetails();
        for (SDOListModel detailListModel : detailListModels) {
            // detailParams keeps growing through the loop. The base values are repeated once per
            // detail branch, matching the repeated SELECT text in getSqlWithoutOrder.
            detailParams.addAll(params);
            detailParamTypes.addAll(paramTypes);
            SQLListModel detail = (SQLListModel) detailListModel;
            // The detail appends its own types to detailParamTypes through the out parameter, so
            // the types stay aligned with detailParams.
            detailParams.addAll(Arrays.asList(detail.getParams(detailParamTypes)));
        }

        ArrayList<Object> narrowParams = new ArrayList<>();
        ArrayList<Integer> narrowParamTypes = new ArrayList<>();
        narrowParams.addAll(params);
        narrowParamTypes.addAll(paramTypes);
        if (getNarrowFilter() != null) {
            narrowParams.addAll(Arrays.asList(getNarrowFilter().getFieldValues()));
            // Narrow filter values get null types, so bindParams binds them with setObject and no
            // type.
            ensureSameSize(narrowParamTypes, narrowParams);
        }

        // This mirrors getSqlWithoutOrder. The narrow values stand alone when there are no
        // details, and are added after the detail branches only when a narrow filter exists.
        if (detailParams.size() == 0) {
            detailParams.addAll(narrowParams);
            detailParamTypes.addAll(narrowParamTypes);
        } else if (getNarrowFilter() != null) {
            detailParams.addAll(narrowParams);
            detailParamTypes.addAll(narrowParamTypes);
        }
        if (resultParamTypes != null) {
            resultParamTypes.addAll(detailParamTypes);
        }
        return detailParams.toArray();
    }

    /**
     * Подстановка параметров в стейтмент
     */
    protected Object[] bindParams(PreparedStatement statement) {
        try {
            // коллекция типов параметров
            List<Integer> paramTypes = new ArrayList<>();
            Object[] params = getParams(paramTypes);
            // JDBC parameter indexes start at 1, so value i goes to marker i + 1.
            for (int i = 0; i < params.length; i++) {
                Object paramValue = params[i];
                Integer paramType = paramTypes.get(i);
                if (paramValue != null) {
                    if (paramType != null) {
                        // CLOB values are bound as a character stream. The reader is tracked in
                        // clobResources and closed after the count query, in close(), or on
                        // failure in open().
                        if (paramType == java.sql.Types.CLOB) {
                            StringReader clob = new StringReader(paramValue.toString());
                            clobResources.add(clob);
                            try {
                                statement.setCharacterStream(i + 1, clob);
                            } catch (SQLFeatureNotSupportedException ex) {
                                // Драйвер не поддерживает потоки - передаём строкой
                                statement.setString(i + 1, CharStreams.toString(clob));
                            }
                        } else {
                            statement.setObject(i + 1, paramValue, paramType);
                        }
                    } else {
                        statement.setObject(i + 1, paramValue);
                    }
                } else {
                    // A null value with no known type is bound as a VARCHAR NULL.
                    if (paramType != null) {
                        statement.setNull(i + 1, paramType);
                    } else {
                        statement.setNull(i + 1, java.sql.Types.VARCHAR);
                    }
                }
            }
            return params;
        } catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Возвращает количество строк
     *
     * @return всего строк
     */
    @Override
    protected int calculateRowCount() {
        if (rowCountPolicy == RowCountPolicy.SEPARATE_QUERY) {
            int result = 0;
            // Counts over the same SQL without ORDER BY and binds the same values through
            // bindParams. The wrapper gets its own fresh alias.
            String sql = "SELECT COUNT(*) FROM (" +
                    getSqlWithoutOrder() + ") " + createAlias("CNT");
            Object[] params = new Object[0];
            try {
                logQuery(sql);
                long start = System.currentTimeMillis();
                try (PreparedStatement statement = ((SQLSession) getSession()).getPreparedStatement(sql)) {
                    long prepareTime = System.currentTimeMillis() - start;
                    params = bindParams(statement);
                    start = System.currentTimeMillis();
                    try (ResultSet resultSet = statement.executeQuery()) {
                        long executeTime = System.currentTimeMillis() - start;
                        if (resultSet.next()) {
                            result = resultSet.getInt(1);
                        }
                        logQueryTime(prepareTime, executeTime);
                    }
                } finally {
                    // The CLOB readers created for this count statement are closed whether or not
                    // the query succeeded.
                    this.clearClobResources();
                }
                return result;
            } catch (SDOException e) {
                // An SDOException from binding passes through unchanged. Any other failure is
                // wrapped with the formatted SQL and parameter values.
                throw e;
            } catch (Exception e) {
                throw new SDOException(logMessage(sql, params) + "\n" + e.getMessage(), e);
            }
        } else {
            // In SAME_QUERY mode the count comes from the current row of the open result set,
            // which only exists when the list has rows; with no rows the count is 0. A result
            // that getSize has read to its end is closed, and its size is the count.
            if (getSize() > 0) {
                try {
                    return isEof() ? size() : resultSet.getInt(rowCountAlias);
                } catch (Exception e) {
                    throw SDOException.createException(e);
                }
            } else {
                return 0;
            }
        }
    }

    Set<StringReader> clobResources = new HashSet<>();

    private void clearClobResources() {
        clobResources.forEach(StringReader::close);
        // A new set is used after closing, so the next execution's readers are tracked separately.
        clobResources = new HashSet<>();
    }
    private String logMessage(String executedSql, Object[] executedParams) {
        StringBuilder logMessage = new StringBuilder();
        Object[] localParams = executedParams;
        if (localParams == null)
            localParams = new Object[0];

        try {
            StringBuilder paramsValues = new StringBuilder();
            HashMap<String, ArrayList<Integer>> namedParams = getSession().getSessionMetaData().getViewMapping().getMapping(getId()).getParameters();
            boolean[] namedFlags = new boolean[localParams.length];
            String[] paramNames = new String[localParams.length];

            // Named parameters come from the view metadata together with every marker index they
            // occupy. The value is shown once, taken from the first index, and each index is
            // flagged so it is not listed again.
            for (Map.Entry<String, ArrayList<Integer>> paramEntry : namedParams.entrySet()) {
                ArrayList<Integer> indexes = paramEntry.getValue();
                if (indexes.size() > 0 && localParams.length >= indexes.size()) {
                    String paramName = paramEntry.getKey();
                    paramsValues.append(paramName + " = " + localParams[indexes.get(0)]).append("\n");

                    for (Integer index : indexes) {
                        namedFlags[index] = true;
                        paramNames[index] = paramName;
                    }
                }
            }

            // Markers not covered by a name are listed as VAR_<index>, e.g. VAR_0.
            for (int index = 0; index < namedFlags.length; index++) {
                if (!namedFlags[index]) {
                    String paramName = LOG_VARIABLE_PREFIX + "_" + index;
                    paramsValues.append(paramName).append(" = ").append(localParams[index]).append("\n");
                    paramNames[index] = paramName;
                }
            }

            List<UtilsSQL.Param> params = new ArrayList<>(paramNames.length);
            for (int i = 0; i < paramNames.length; i++) {
                params.add(new UtilsSQL.Param(paramNames[i], i));
            }
            // In the logged query the markers are replaced by these names.
            String query = UtilsSQL.putNamedParams(executedSql, params);

            logMessage.append("Запрос:\n").append(query).append("\n");

            if (localParams.length > 0) {
                logMessage.append("Параметры:\n").append(paramsValues);

            }
        }
        catch (Exception e) {
            // При возникновении ошибки будет выброшена ошибка с сообщением и стектрейсом, запрос и параметры к запросу
            StringWriter str = new StringWriter();
            e.printStackTrace(new PrintWriter(str));

            logMessage.append("Ошибка формирования строки запроса:\n");
            logMessage.append(executedSql + "\n");
            logMessage.append("Параметры:\n");
            for (Object executedParam : localParams) {
                logMessage.append(executedParam + "\n");
            }
            logMessage.append(str.toString());
        }
        return logMessage.toString();
    }

    /**
     * Логгирование запроса
     *
     * @param query запрос
     */
    private void logQuery(String query) {
        if (getLogBuffer() != null) {
            getLogBuffer().add(String.format("Выполняется запрос id = \"%1$s\", class = %2$s\n%3$s", getId(), storedClass.getName(), query));
        }
        if (sqlLogger.isDebugEnabled()) {
            sqlLogger.debug("Выполняется запрос id = \"{}\", class = {}\n{}", getId(), storedClass.getName(), query);
        }
    }

    /**
     * Логгирование времени выполнения запроса
     *
     * @param prepareTime время на подготовку (ms)
     * @param executeTime время на выполнение (ms)
     */
    private void logQueryTime(long prepareTime, long executeTime) {
        if (getLogBuffer() != null) {
            getLogBuffer().add(String.format("Время запроса id = \"%1$s\": prepare = %2$d ms, execute = %3$d ms",
                    getId(), prepareTime, executeTime));
        }
        if (timeLogger.isDebugEnabled()) {
            timeLogger.debug("Время запроса id = \"{}\": prepare = {} ms, execute = {} ms", getId(), prepareTime, executeTime);
        }
    }

    /**
     * Установка типов колонок ResultSet
     * {@link oracle.jdbc.OraclePreparedStatement#defineColumnType(int, int)}
     *
     * @param oracleStatement PreparedStatement
     * @throws SQLException SQLException
     */
    protected void defineColumnTypes(OraclePreparedStatement oracleStatement) throws SQLException {
        Field[] declaredFields = Utils.getDeclaredFields(storedClass);
        int fieldCount = declaredFields.length;
        int[] columnTypes = new int[fieldCount];
        int[] columnSizes = new int[fieldCount];
        boolean hasHandlers = false;
        boolean validColumnTypes = true;
        // The loop stops at the first field with a Handler or without a derivable type. In either
        // case no column type is defined at all.
        for (int i = 0; !hasHandlers && validColumnTypes && i < fieldCount; i++) {
            Field field = declaredFields[i];
            Class<?> fieldType = field.getType();
            hasHandlers = field.getAnnotation(Handler.class) != null;
            int columnType = 0;
            int columnSize = -1;
            ColumnType columnTypeAnnotation = field.getAnnotation(ColumnType.class);
            // An explicit ColumnType annotation takes precedence. Otherwise Number fields map to
            // NUMERIC and String fields to VARCHAR. Any other field type leaves 0, which cancels
            // the whole definition.
            if (columnTypeAnnotation != null) {
                columnType = columnTypeAnnotation.type();
                columnSize = columnTypeAnnotation.size();
            } else if (Number.class.isAssignableFrom(fieldType)) {
                columnType = java.sql.Types.NUMERIC;
            } else if (String.class.isAssignableFrom(fieldType)) {
                columnType = java.sql.Types.VARCHAR;
            }

            // Если хоть одно значение не определено, то никаких defineType
            validColumnTypes = (columnType != 0);

            columnTypes[i] = columnType;
            columnSizes[i] = columnSize;
        }

        if (!hasHandlers && validColumnTypes) {
            // Column i + 1 is tied to declared field i, so this depends on the select listing its
            // columns in declared field order. A size is passed only for VARCHAR columns whose
            // size is not -1.
            for (int i = 0; i < fieldCount; i++) {
                if(columnTypes[i] == java.sql.Types.VARCHAR && columnSizes[i] != -1)
                    oracleStatement.defineColumnType(i + 1, columnTypes[i], columnSizes[i]);
                else
                    oracleStatement.defineColumnType(i + 1, columnTypes[i]);
            }
            // The defined types are kept so that createResultConverter can pass them to the
            // converter.
            defineColumnTypes = Arrays.copyOf(columnTypes, fieldCount);
        }
    }

    /**
     * Начало загрузки списка сущностей
     */
    @Override
    protected void open() {
        // The whole build, prepare and execute sequence runs under the execution lock, which the
        // finally block always releases.
        getExecutionLock().lock();

        try {
            // Reset so that a converter created after this run never receives column types from a
            // previous statement.
            defineColumnTypes = null;
            getSession().getProgressMonitor().setProgress(MSG_EXECUTING_QUERY, 0);
            executedSql = getSql();
            // Aliases are renamed only after the complete SQL, including details and ordering, has
            // been built, because replaceAliases works on executedSql.
            replaceAliases();

            long start = System.currentTimeMillis();
            statement = ((SQLSession) getSession()).getPreparedStatement(executedSql);

            // Column types are defined on the prepared statement before it is executed.
            if (useColumnTypes && statement instanceof OraclePreparedStatement) {
                defineColumnTypes((OraclePreparedStatement) statement);
            }

            if (statement instanceof OraclePreparedStatement) {
                OraclePreparedStatement oracleStatement = (OraclePreparedStatement) statement;
                if (getLobFetchSize() > 0)
                    oracleStatement.setLobPrefetchSize(getLobFetchSize());

                if (getFetchSize() > 0)
                    oracleStatement.setRowPrefetch(getFetchSize());
            }

            long prepareTime = System.currentTimeMillis() - start;

            getSession().getProgressMonitor().setProgress(MSG_EXECUTING_QUERY, 10);

            // executedParams is kept so that getErrorTrace can show the bound values if execution
            // fails.
            executedParams = bindParams(statement);

            getSession().getProgressMonitor().setProgress(MSG_EXECUTING_QUERY, 20);

            if (getLogBuffer() != null || sqlLogger.isDebugEnabled()) {
                logQuery(logMessage(executedSql, executedParams));
            }

            start = System.currentTimeMillis();
            resultSet = StatementExecutor.Utils.executeQuery(statement);
            long executeTime = System.currentTimeMillis() - start;

            logQueryTime(prepareTime, executeTime);

            // Размер порции выборки для ResultSet
            resultSet.setFetchSize(getFetchSize());

            getSession().getProgressMonitor().setProgress(MSG_EXECUTING_QUERY, 100);

            super.open();
        }
        catch (Exception e) {
            // On failure the readers, statement and result set are closed and the fields cleared,
            // so a later close() finds nothing open. Errors while closing are ignored and the
            // original exception is rethrown.
            try {
                this.clearClobResources();
                if (statement != null) {
                    statement.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (SQLException e1) {
            } finally {
                statement = null;
                resultSet = null;
            }
            throw SDOException.createException(e);
        } finally {
            getExecutionLock().unlock();
        }
    }

    /**
     * Подкачка данных
     *
     * @param count количество строк
     */
    @Override
    protected List fetchFromResultConverter(int count) {
        long start = System.currentTimeMillis();

        List result = super.fetchFromResultConverter(count);

        if (getLogBuffer() != null) {
            getLogBuffer().add(String.format("Время подкачки запроса id = \"%1$s\", кол-во = %2$d: %3$d ms",
                    getId(), result.size(), System.currentTimeMillis() - start));

        }

        if (timeLogger.isDebugEnabled()) timeLogger.debug("Время подкачки запроса id = \"{}\", кол-во = {}: {} ms", getId(), result == null ? 0 : result.size(), System.currentTimeMillis() - start);

        return result;
    }


    /**
     * Добавление объектов в список
     *
     * @param objects список объектов
     */
    @Override
    protected void addObjects(List objects) {
        long start = System.currentTimeMillis();

        super.addObjects(objects);
        if (getLogBuffer() != null) {
            getLogBuffer().add(String.format("Время вставки в список id = \"%1$s\", кол-во = %2$d: %3$d ms",
                    getId(), objects.size(), System.currentTimeMillis() - start));
        }

        if (timeLogger.isDebugEnabled()) timeLogger.debug("Время вставки в список id = \"{}\", кол-во = {}: {} ms", getId(), objects.size(), System.currentTimeMillis() - start);

    }

    @Override
    protected String getErrorTrace() {
        return logMessage(executedSql, executedParams);
    }

    /**
     * Окончание загрузки списка сущностей
     */
    @Override
    protected void close() {
        try {
            // Readers are closed first, then the result set before its statement, then the primary
            // list. The fields are nulled before super.close().
            this.clearClobResources();
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (primaryListModel != null) {
                primaryListModel.close();
            }
            resultSet = null;
            statement = null;
            primaryListModel = null;
            super.close();

            if (getLogBuffer() != null) {
                getLogBuffer().add(String.format("Закрытие курсора id = \"%1$s\"", getId()));
            }
        }
        catch (Exception e) {
            throw SDOException.createException(e);
        }
    }

    /**
     * Получение ResultSet для дальнейшей конвертации
     * {@link #resultSet}
     */
    @Override
    protected Object getSource() {
        return resultSet;
    }

    /**
     * Создание конвертера строк в сущности {@link SQLAnnotationsResultConverter}
     *
     * @return конвертер строк в сущности
     */
    @Override
    protected ResultConverter createResultConverter() {
        SQLAnnotationsResultConverter resultConverter = new SQLAnnotationsResultConverter((SQLSession) getSession(), storedClass, generateExtraColumnsNames);
        resultConverter.setDefineColumnTypes(defineColumnTypes);
        return resultConverter;
    }

    /**
     * Замена полей сущности в блоке на колонки запроса
     *
     * @param clause блок WHERE
     * @return блок с заменёнными полями
     */
    protected String processClauseString(String clause) {
        // A null clause yields an empty string, which appendWhereClause skips.
        if (clause == null)
            return "";

        String result = clause;
        int fieldCount = fieldNames.length;
        for (int i = 0; i < fieldCount; i++) {
            // Replaces each "$field$" with alias.column. For example, field "id" with xml name
            // "ID_COL" turns "$id$ = ?" into "<queryAlias>.ID_COL = ?".
            result = result.replace(fieldInClause(fieldNames[i]), queryAlias + "." + xmlNames[i]);
        }
        return result;
    }

    /**
     * Получение имени колонки таблицы по полю сущности
     *
     * @param field поле сущности
     * @return имя колонки из БД
     */
    private String getColumnByField(String field) {
        String column = null;

        for (int j = 0; j < fieldNames.length && column == null; j++) {
            if (fieldNames[j].equals(field)) {
                column = xmlNames[j];
            }
        }

        return column;
    }

    @Override
    public SDOListModel narrow(Filter findFilter) {
        SQLListModel narrowListModel = (SQLListModel) super.narrow(findFilter);
        // The narrowed copy keeps the same view SQL text.
        narrowListModel.sqlString = sqlString;
        return narrowListModel;
    }

    /**
     * Алгоритм получения количества записей при фильтрации/детализации
     *
     * @return алгоритм получения количества записей при фильтрации/детализации
     */
    public RowCountPolicy getRowCountPolicy() {
        return rowCountPolicy;
    }

    /**
     * Алгоритм получения количества записей при фильтрации/детализации
     *
     * @param rowCountPolicy алгоритм получения количества записей при фильтрации/детализации
     */
    public void setRowCountPolicy(RowCountPolicy rowCountPolicy) {
        this.rowCountPolicy = rowCountPolicy;
    }

    /**
     * Обёртка имени поля разделителями для использования в блоках запроса
     *
     * @param name имя поля
     * @return имя поля, обернутое в SEPARATOR
     */
    public static String fieldInClause(String name) {
        // For example, "id" becomes "$id$", the form clauses use to refer to entity fields.
        return SEPARATOR + name + SEPARATOR;
    }
}
