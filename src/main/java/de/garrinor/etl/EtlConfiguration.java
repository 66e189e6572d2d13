/*
 * Spring configuration that scans its own package for components and provides a MyBatis session
 * factory named etlSqlSessionFactory, read from bss-etl/mybatis/mybatis-config.xml on the
 * classpath and bound to the injected data source.
 */
package de.garrinor.etl;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
@ComponentScan 
public class EtlConfiguration {

	/**
	 * Resolved by type, falling back to the field name internalDataSource when several DataSource
	 * beans qualify.
	 */
	@Autowired
	DataSource internalDataSource;
	
	
	
	@Bean(name="etlSqlSessionFactory") 
	public SqlSessionFactoryBean etlSqlSessionFactoryBean() {
		SqlSessionFactoryBean sqlFactory = new SqlSessionFactoryBean();		
		sqlFactory.setConfigLocation(new ClassPathResource("bss-etl/mybatis/mybatis-config.xml"));
		sqlFactory.setDataSource(internalDataSource);
		return sqlFactory;
	}

	
}
