package de.garrinor.core.transformer.xslt;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.Assert;

/**
 * <p>
 * Superclass for java transformation scripts. The {@link JdbcTemplate}
 * are available over the getter method.
 * </p>
 * 
 * <pre>
 * <xsl:stylesheet version = "1.0"
 *                 xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
 *                 xmlns:custom="your.java.package.MyTransformer">
 * <xsl:variable name="height"><xsl:value-of select="custom:doTransform('someParameter')"/></xsl:variable>
 * </xsl:stylesheet>
 * </pre>
 * 
 * <p>
 * The <code>TransformerInfo</code> object is available.
 * </p>
 * 
 * <pre>
 * // The JDBC template is available in every XSL extension set as parent class.
 * JdbcTemplate jdbcTemplate = this.getJdbcTemplate();
 * 
 * // The TransformerInfo are only avaialble if the property is set.
 * return this.getTransformerInfo();
 * </pre>
 */
public abstract class AbstractJdbcXsltExtension extends AbstractXsltExtension {

    /**
     * Created lazily on first use and then reused. A data source changed later in the transformer
     * info is not picked up.
     */
    private JdbcTemplate jdbcTemplate;
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * <p>
     * Converts the data source from the transformer info into a JDBC-Template.
     * </p>
     * 
     * @return A JDBC-Template, granted never <code>null</code>.
     */
    protected JdbcTemplate getJdbcTemplate() {
        if (jdbcTemplate == null) {
            // setTransformerInfo must run first. A missing transformer info throws
            // NullPointerException here, and a null data source fails the assertion.
            DataSource dataSource = this.getTransformerInfo().getDataSource();
            Assert.notNull(dataSource, "The JDBC data source informations cannot be null.");
            jdbcTemplate = new JdbcTemplate(dataSource);
        }
        return jdbcTemplate;
    }

    /**
     * <p>
     * Converts the data source from the transformer info into a named JDBC-Template.
     * </p>
     * 
     * @return A named JDBC-Template, granted never <code>null</code>.
     */
    protected NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        // Built independently of jdbcTemplate, from the data source present at this template's own
        // first use.
        if (namedParameterJdbcTemplate == null) {
            DataSource dataSource = this.getTransformerInfo().getDataSource();
            Assert.notNull(dataSource, "The JDBC data source informations cannot be null.");
            namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        }
        return namedParameterJdbcTemplate;
    }
}
