/*
 * Feeds short XML strings through XmlSplitter.splitToFiles, with /root/item/ as the splittable
 * path and files in a temporary folder, then reads back the parts it wrote. With a chunk size of
 * 100000 the small document fits into one part. That part must end with the whole input, so a
 * comment between two items stays between them and is not moved into the footer. An unclosed item
 * must raise IllegalStateException.
 */
package de.garrinor.utils.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlSplitterTest {

	@TempDir
	Path folder;

	/**
	 * Every call makes a new splitter, so the part file names it reports belong to this input
	 * only.
	 */
	private XmlSplitter split(String xml, int chunkSize) {
		XmlSplitter splitter = new XmlSplitter();
		splitter.splitToFiles(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				Arrays.asList("/root/item/"), folder.resolve("data.xml").toString(), chunkSize, "UTF-8");
		return splitter;
	}

	@Test
	void eventsBetweenSplittableElementsStayInPlaceAndOnlyTheTailIsFooter() throws Exception {
		XmlSplitter splitter = split("<root>\n<item>a</item>\n<!--b-->\n<item>b</item>\n</root>", 100000);
		assertEquals(1, splitter.getPartFilenames().size());
		String part = new String(Files.readAllBytes(Paths.get(splitter.getPartFilenames().get(0))), StandardCharsets.UTF_8);
		assertTrue(part.endsWith("<root>\n<item>a</item>\n<!--b-->\n<item>b</item>\n</root>"), part);
	}

	@Test
	void malformedInputIsAnError() {
		assertThrows(IllegalStateException.class, () -> split("<root><item>a</item><item></root>", 100000));
	}
}
