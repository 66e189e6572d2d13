/*
 * Tests the ring-buffer log appender: lines are kept only while it is active, and the line limit
 * drops the oldest lines first.
 */
package de.garrinor.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LogManagementServiceImplTest {

	private final LogManagementServiceImpl service = new LogManagementServiceImpl();
	private final Logger log = LoggerFactory.getLogger("rbtest");

	/**
	 * Runs after each test whether or not it passed, so the appender does not keep collecting
	 * lines.
	 */
	@AfterEach
	void stop() {
		service.stopLoggingAndResetToDefault();
		service.destroy();
	}

	@Test
	void ringBufferTakesLinesOnlyWhileActiveAndKeepsTheLastOnes() {
		log.warn("before");
		service.createRBAppender();
		log.warn("first");
		// The regex cuts everything before the logger name. "before" is absent because it was
		// logged before the appender was created.
		assertEquals("rbtest - first", service.getLogMessages().replaceAll("^.* (?=rbtest)", ""));

		service.setRbAppenderActive(false);
		log.warn("paused");
		service.setRbAppenderActive(true);
		// "paused" was never stored. With the limit of 2, only the last two lines remain after
		// "third".
		service.setMaxRBAppenderLines(2);
		log.warn("second");
		log.warn("third");
		String[] lines = service.getLogMessages().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].endsWith("rbtest - second") && lines[1].endsWith("rbtest - third"));
	}
}
