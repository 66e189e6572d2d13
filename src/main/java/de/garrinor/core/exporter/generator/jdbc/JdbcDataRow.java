/*
 * Data row backed by a JDBC ResultSet. It reads a column by name on demand and turns the value
 * into XML text through the SQL type transformer. The row holds the cursor itself rather than a
 * copy of its values, so reads are valid only while the ResultSet is still on this row.
 */
package de.garrinor.core.exporter.generator.jdbc;

import de.garrinor.core.exporter.generator.AbstractDataRow;
import de.garrinor.core.exporter.generator.DataRow;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.domain.data.xml.exporter.ConversionHint;
import de.garrinor.domain.data.xml.exporter.ReferenceParameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcDataRow extends AbstractDataRow implements DataRow {

    public JdbcDataRow(Object row, List<ReferenceParameter> referenceParameterDefinitions, DataRow parentDataRow) {
        super(row, referenceParameterDefinitions, parentDataRow);
    }

    private static final Logger log = LoggerFactory.getLogger(JdbcDataRow.class);

    private XmlTypeObjectTransformerService typeService = new SqlToXmlTypeObjectTransformerService();


    @Override
    public String getXmlCompatibleData(String name, String customValueExpression, ConversionHint conversionHint) {
        // A SQL NULL and a column that cannot be read both give null here, so both return null
        // without calling the transformer.
        Object obj = getObject(name);
        if (obj != null) {
            return typeService.transformToXmlType(obj, conversionHint);
        }
        return null;
    }


    @Override
    protected Object getObject(String name) {
        try {
            // Reads from the live cursor, so the value is whatever row the ResultSet is on at call
            // time.
            Object object = ((ResultSet) row).getObject(name);
            log.debug("Resolving value for column name '{}', value was '{}'.", name, object);
            return object;
        } catch (SQLException e) {
            // Failures are logged and turned into null instead of being thrown, so callers cannot
            // tell an unknown column from a NULL value.
            log.warn("The DataRow has no value for object with name '" + name + "'.", e);
        }
        return null;
    }

}
