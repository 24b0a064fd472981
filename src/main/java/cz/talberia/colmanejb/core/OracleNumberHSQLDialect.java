package cz.talberia.colmanejb.core;

import java.sql.Types;

import org.hibernate.dialect.HSQLDialect;
import org.hibernate.type.StandardBasicTypes;

/**
 * HSQLDB dialect whose native queries hand back whole numbers as BigDecimal, as Oracle's NUMBER
 * columns and COUNT results do: the module's native SQL is Oracle's and reads them so. Long text and
 * content ({@code @Lob}) are CLOB/BLOB of HSQLDB's full size, as Oracle's are, not of the 255 default length.
 */
public class OracleNumberHSQLDialect extends HSQLDialect {

    public OracleNumberHSQLDialect() {
        registerHibernateType(Types.BIGINT, StandardBasicTypes.BIG_DECIMAL.getName());
        registerHibernateType(Types.INTEGER, StandardBasicTypes.BIG_DECIMAL.getName());
        registerHibernateType(Types.SMALLINT, StandardBasicTypes.BIG_DECIMAL.getName());
        registerHibernateType(Types.TINYINT, StandardBasicTypes.BIG_DECIMAL.getName());
        registerColumnType(Types.CLOB, "clob");
        registerColumnType(Types.BLOB, "blob");
    }
}
