package de.garrinor.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;

/**
 * The program's root, security and MVC contexts, as web.xml joins them; one declaration, so
 * Spring's test context cache starts the program once for every test class that uses it. The
 * class must call {@link WebTestSupport#bindJndi()} in a static block.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@SpringJUnitWebConfig
@ContextHierarchy({
		@ContextConfiguration(locations = { "classpath:spring/root-context.xml", "classpath:spring/security-context.xml" }),
		@ContextConfiguration(locations = "classpath:spring/mvc-context.xml") })
public @interface ProgramContext {
}
