/*
 * Registers the MyBatis session factory named bssSqlSessionFactory, which the BSS repository binds
 * to by that name. It is built on the injected DataSource and on the MyBatis config XML found on
 * the classpath.
 */
package de.garrinor.bss;

import javax.sql.DataSource;

import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

@Configuration
public class PersistenceConfiguration {

	@Autowired
	DataSource internalDataSource;

	//
	// - BEGIN: BSS SqlSessionFactory
	//
	@Bean(name = { "bssSqlSessionFactory" })
	public SqlSessionFactoryBean bssSqlSessionFactoryBean() {
		SqlSessionFactoryBean sqlFactory = new SqlSessionFactoryBean();
		sqlFactory.setConfigLocation(new ClassPathResource("bss-ws/mybatis/mybatis-config.xml"));
		sqlFactory.setDataSource(internalDataSource);
		return sqlFactory;
	}

	// - END
}
