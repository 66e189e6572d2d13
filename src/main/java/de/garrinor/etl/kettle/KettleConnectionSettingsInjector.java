/*
 * Rewrites the <connection> elements of a Kettle XML text so that each one carries database
 * settings bound in JNDI under java:comp/env/jdbc. The constructor picks the first
 * KettleDataSourceSettings bound there as the default name. injectConnectionSettings then resolves
 * each connection's JNDI name (its own database value, a ${param} looked up in the parameter map,
 * or the default for non-jndi access) and splices in an element built by
 * createNewConnectionElement. Built elements are cached by JNDI name and connection name and
 * reused across calls; text outside patched elements is copied unchanged.
 */
package de.garrinor.etl.kettle;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLDocumentException;
import com.mycila.xmltool.XMLTag;

import de.garrinor.kettle.KettleDataSourceSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;

public class KettleConnectionSettingsInjector {

	private static final Logger log = LoggerFactory
			.getLogger(KettleConnectionSettingsInjector.class);

	private JndiTemplate jndiTemplate;

	/**
	 * Keys are jndiName_connectionName; entries are only added, so once a key is cached its
	 * element is reused for this injector's lifetime. synchronizedMap makes each single get or
	 * putIfAbsent atomic.
	 */
	private Map<String, String> patchedConnectionElementCache = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Name relative to DEFAULT_SETTINGS_CONTEXT_PATH; stays null if nothing matching is found or
	 * the listing fails, and then connections with non-jndi access are left untouched.
	 */
	private String defaultSettingsJndiName;

	private final String DEFAULT_SETTINGS_CONTEXT_PATH = "java:comp/env/jdbc";

	private final String CONNECTION_ELEMENT_START = "<connection>";
	private final String CONNECTION_ELEMENT_END = "</connection>";

	public KettleConnectionSettingsInjector(JndiTemplate jndiTemplate) {
		this.jndiTemplate = jndiTemplate;
		Context context = null;
		try {
			context = jndiTemplate.getContext();
			// Each entry is looked up in turn and the first whose object is a
			// KettleDataSourceSettings wins, so with several bound the listing order decides.
			NamingEnumeration<NameClassPair> list = context.list(DEFAULT_SETTINGS_CONTEXT_PATH);
			while (list.hasMore()) {
				NameClassPair ncp = list.next();
				try {
					Object o = jndiTemplate
							.lookup(DEFAULT_SETTINGS_CONTEXT_PATH + "/"
									+ ncp.getName());
					if (o instanceof KettleDataSourceSettings) {
						defaultSettingsJndiName = ncp.getName();
						break;
					}
				} catch (Exception e) {
					// entries that cannot be looked up are skipped
				}
			}
			list.close();
			log.debug("defaultSettingsJndiName is: " + defaultSettingsJndiName);
		} catch (Exception e) {
			// Any failure of the listing lands here; the default name keeps whatever was found
			// before it, normally null.
			log.warn("No default KettleDataSourceSettings found in context-root ["
					+ DEFAULT_SETTINGS_CONTEXT_PATH + "/" + "]!");
		} finally {
			jndiTemplate.releaseContext(context);
		}
	}

	/**
	 * Reads and returns the content as UTF-8, rewritten. On an error after the content has been
	 * read, the content is returned unchanged.
	 */
	public InputStream injectConnectionSettings(InputStream fileData,
			Map<String, String> parameterMap) {

		// If reading the stream fails, this original stream is returned, possibly already partly
		// consumed.
		InputStream result = fileData;

		try {
			String data = IOUtils.toString(fileData, "UTF-8");
			// Returned as it is if the rewriting below fails.
			result = IOUtils.toInputStream(data, "UTF-8");
			StringBuilder output = new StringBuilder();

			// Index i of these contents matches entry i of conElementPositions, since both pair
			// each <connection> with the next </connection> and resume after it; empty bodies
			// still take an index.
			String[] connectionElementsWithContent = StringUtils.substringsBetween(
					data, CONNECTION_ELEMENT_START, CONNECTION_ELEMENT_END);
			List<ConnectionElementStreamPosition> conElementPositions = getElementPositions(data);
			// End offset of the last replaced element in data; text from here to the next replaced
			// element is copied verbatim.
			int lastPatchPos = 0;

			if (connectionElementsWithContent != null
					&& connectionElementsWithContent.length > 0) {
				for (int i = 0; i < connectionElementsWithContent.length; i++) {

					// Empty elements are skipped, so their original text stays in the output.
					if (StringUtils.isNotEmpty(connectionElementsWithContent[i])) {
						try {
							// Each element is parsed on its own; a parse failure only skips this
							// element through the XMLDocumentException handler.
							XMLTag conTag = XMLDoc.from(CONNECTION_ELEMENT_START
									+ connectionElementsWithContent[i]
									+ CONNECTION_ELEMENT_END, true);

							// Elements without an access child are left as they are.
							if (conTag.hasTag("access")) {
								String accessTagValue = conTag
										.gotoFirstChild("access").getText();

								// gotoFirstChild moves the tag cursor, so gotoParent returns to
								// <connection> before the next child is read.
								String connectionName = conTag.gotoParent()
										.gotoFirstChild("name").getText();

								String dataBaseTagValue;
								// jndi access, in any case, keeps its own database value as the
								// JNDI name; any other access, e.g. Native, is redirected to the
								// default settings name, so such connections are replaced too when
								// a default exists.
								if (StringUtils.equalsIgnoreCase(accessTagValue,
										"jndi")) {
									dataBaseTagValue = conTag.gotoParent()
											.gotoFirstChild("database").getText();
								} else {
									accessTagValue = "jndi";
									dataBaseTagValue = defaultSettingsJndiName;
								}

								if (StringUtils.equalsIgnoreCase(accessTagValue,
										"jndi")
										&& StringUtils.isNotBlank(dataBaseTagValue)) {

									String jndiName = dataBaseTagValue;
									// A value like ${DS} names a parameter: the text between ${
									// and } is the key into parameterMap, and a missing key yields
									// null, which skips the element. E.g. ${JNDI_DATASOURCE_NAME}
									// with the parameters of an EtlJobToRunWithIp1DataSource
									// resolves to KettleIP1DataSource. A null parameterMap throws
									// here and the outer handler returns the unchanged content.
									if (StringUtils.startsWith(jndiName, "${")) {
										jndiName = StringUtils.substringBetween(
												jndiName, "${", "}");
										jndiName = parameterMap.get(jndiName);
									}
									if (StringUtils.isNotBlank(jndiName)) {

										// The connection name is part of the key because the built
										// element embeds it; e.g. JNDI name dwh and connection
										// stage give dwh_stage.
										String cacheKey = jndiName + "_"
												+ connectionName;
										String patchedConnectionElement = patchedConnectionElementCache
												.get(cacheKey);
										// On a miss the settings are looked up by type; a
										// NamingException leaves settings null, the element
										// unchanged and nothing cached, so the lookup is tried
										// again on the next call.
										if (patchedConnectionElement == null) {
											KettleDataSourceSettings settings = null;
											try {
												settings = jndiTemplate
														.lookup(DEFAULT_SETTINGS_CONTEXT_PATH
																+ "/"
																+ jndiName,
																KettleDataSourceSettings.class);
											} catch (NamingException e) {
												log.warn("KettleDataSourceSettings with name ["
														+ jndiName
														+ ", context-root "
														+ DEFAULT_SETTINGS_CONTEXT_PATH
														+ "/"
														+ "] not found, skipping connection Element");
											}

											if (settings != null) {
												patchedConnectionElement = createNewConnectionElement(
														connectionName, settings);
											}
										} else {
											log.debug("Patched connection element ["
													+ cacheKey + "] retrived from cache");
										}

										if (patchedConnectionElement != null) {
											// putIfAbsent keeps an element another call may have
											// stored meanwhile; this call still splices its own.
											patchedConnectionElementCache
													.putIfAbsent(
															cacheKey,
															patchedConnectionElement);
											ConnectionElementStreamPosition currentPatchPos = conElementPositions
													.get(i);
											// Copies the untouched text before this element, then
											// the replacement, and moves lastPatchPos past the old
											// closing tag. Example: in
											// A<connection>x</connection>B the element starts at 1
											// and ends at 27, so A is copied, characters 1 to 26
											// are replaced and B follows at the end.
											output.append(StringUtils
													.substring(data, lastPatchPos,
															currentPatchPos
																	.getStartIndex()));
											output.append(patchedConnectionElement);
											lastPatchPos = currentPatchPos
													.getEndIndex();
										}

									}
								}
							}
						} catch (XMLDocumentException e) {
							log.error("XML Error", e);
						}

					}
				}
			}
			// Appends everything after the last replaced element, or the whole text if nothing was
			// replaced.
			output.append(StringUtils.substring(data, lastPatchPos));

			result = IOUtils.toInputStream(output.toString(), "UTF-8");

		} catch (Exception e) {
			// Any other failure falls back to the buffered original content, if reading had
			// already succeeded.
			log.error("Error parsing connection settings", e);
		}

		return result;
	}

	/**
	 * Builds a GENERIC connection with Native access whose driver and URL are given by the
	 * CUSTOM_DRIVER_CLASS and CUSTOM_URL attributes, with the credentials, pool sizes and
	 * remaining bean properties of the settings written out.
	 */
	private String createNewConnectionElement(String connectionName,
			KettleDataSourceSettings settings) {

		StringBuilder sb = new StringBuilder();
		sb.append(CONNECTION_ELEMENT_START);

		// Name, user name and password are XML-escaped, so characters like & or < keep the element
		// well-formed; attribute codes are written as given.
		sb.append("<name>" + StringEscapeUtils.escapeXml(connectionName) + "</name>");
		sb.append("<server/>");
		sb.append("<type>GENERIC</type>");
		sb.append("<access>Native</access>");
		sb.append("<database>DataSource</database>");
		sb.append("<port>-1</port>");
		sb.append("<username>" + StringEscapeUtils.escapeXml(settings.getUsername()) + "</username>");
		sb.append("<password>" + StringEscapeUtils.escapeXml(settings.getPassword()) + "</password>");
		sb.append("<servername/>");
		sb.append("<data_tablespace/>");
		sb.append("<index_tablespace/>");

		sb.append("<attributes>");

		writeAttribute(sb, "FORCE_IDENTIFIERS_TO_LOWERCASE", "N");
		writeAttribute(sb, "FORCE_IDENTIFIERS_TO_UPPERCASE", "N");
		writeAttribute(sb, "IS_CLUSTERED", "N");
		writeAttribute(sb, "CUSTOM_DRIVER_CLASS", settings.getDriverClassName());
		writeAttribute(sb, "CUSTOM_URL", settings.getUrl());

		// Pool sizes are only written when set.
		if (settings.getInitialSize() != null) {
			writeAttribute(sb, "INITIAL_POOL_SIZE", settings.getInitialSize()
					.toString());
		}
		if (settings.getMaxActive() != null) {
			writeAttribute(sb, "MAXIMUM_POOL_SIZE", settings.getMaxActive()
					.toString());
		}

		try {

			// describe returns each readable property as a string, including class; url, password,
			// username, driverClassName and class are excluded as already written or not a
			// setting, and the rest become POOLING_ attributes, e.g. a property timeout with 30
			// gives POOLING_timeout 30, so initialSize and maxActive appear again under this
			// prefix. A failure here only drops these attributes; the element is still finished.
			Map<String, String> properties = BeanUtils.describe(settings);
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				if (!StringUtils.equals(entry.getKey(), "url")
						&& !StringUtils.equals(entry.getKey(), "password")
						&& !StringUtils.equals(entry.getKey(), "username")
						&& !StringUtils.equals(entry.getKey(), "driverClassName")
						&& !StringUtils.equals(entry.getKey(), "class")) {
					if (entry.getValue() != null) {
						writeAttribute(sb, "POOLING_" + entry.getKey(), entry
								.getValue().toString());
					}
				}
			}

		} catch (Exception e) {
			log.error("Error cannot get Properties of KettleDataSourceSettings", e);
		}

		writeAttribute(sb, "PRESERVE_RESERVED_WORD_CASE", "N");
		writeAttribute(sb, "QUOTE_ALL_FIELDS", "N");
		writeAttribute(sb, "SUPPORTS_BOOLEAN_DATA_TYPE", "Y");
		writeAttribute(sb, "SUPPORTS_TIMESTAMP_DATA_TYPE", "Y");

		sb.append("</attributes>");
		sb.append(CONNECTION_ELEMENT_END);

		String connectioElement = sb.toString();

		log.debug("New Connection Element created for connection: " + connectionName);

		return connectioElement;
	}

	/**
	 * Writes a <code> and a nested value <attribute>; e.g. IS_CLUSTERED and N give
	 * <attribute><code>IS_CLUSTERED</code><attribute>N</attribute></attribute>.
	 */
	private void writeAttribute(StringBuilder sb, String code, String value) {

		sb.append("<attribute>");
		sb.append("<code>" + code + "</code>");
		sb.append("<attribute>" + StringEscapeUtils.escapeXml(value) + "</attribute>");
		sb.append("</attribute>");

	}

	/**
	 * Returns the start offset of each <connection> element and the offset just past its closing
	 * tag, pairing each start with the next closing tag; an unclosed start tag ends the scan.
	 */
	private List<ConnectionElementStreamPosition> getElementPositions(String data) {

		List<ConnectionElementStreamPosition> posList = new ArrayList<ConnectionElementStreamPosition>();

		boolean searchNext = true;
		// StringUtils.indexOf treats a negative start as 0, so the first search begins at the
		// start of the text.
		int lastPos = -1;
		while (searchNext) {

			int startPos = StringUtils.indexOf(data, CONNECTION_ELEMENT_START,
					lastPos);
			if (startPos == -1) {
				break;
			}
			lastPos = startPos + 1;
			int endPos = StringUtils.indexOf(data, CONNECTION_ELEMENT_END, startPos);

			if (startPos > -1 && endPos > -1) {
				posList.add(new ConnectionElementStreamPosition(startPos, endPos
						+ CONNECTION_ELEMENT_END.length()));
				searchNext = true;
				// The next start tag is searched from this closing tag on, continuing the way
				// substringsBetween does, which keeps both lists aligned.
				lastPos = endPos;
			} else {
				searchNext = false;
			}
		}

		return posList;
	}

	/**
	 * Offsets into the buffered text, so substring(data, start, end) is the whole element
	 * including both tags.
	 */
	private class ConnectionElementStreamPosition {
		private int startIndex;
		private int endIndex;

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}

		public ConnectionElementStreamPosition(int startIndex, int endIndex) {
			super();
			this.startIndex = startIndex;
			this.endIndex = endIndex;
		}

		@Override
		public String toString() {
			return "startIndex : " + startIndex + " endIndex: " + endIndex;
		}

	}

}
