package de.garrinor.core.exporter.generator;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.bss.adapter.BssProtocolEntryLevel;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.exporter.Attribute;
import de.garrinor.domain.data.xml.exporter.ElementType;
import de.garrinor.domain.data.xml.exporter.Fragment;
import de.garrinor.domain.data.xml.exporter.FragmentDefinition;
import de.garrinor.domain.data.xml.exporter.Mapping;
import de.garrinor.domain.data.xml.exporter.Protocol;
import de.garrinor.protocol.ProtocolWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javanet.staxutils.IndentingXMLStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Generates a XML according a given {@link FragmentDefinition}. The
 * {@link FragmentDefinition} specifies a set of {@link Fragment} object that will
 * be replaced using SQL to extract data. This generator uses a
 * streaming approach to generate very large XML files by writing
 * every record directly to the output stream and caching the
 * fragment matching results.
 */
public class StreamingXmlFragmentGenerator {

	private static final Logger log = LoggerFactory
			.getLogger(StreamingXmlFragmentGenerator.class);
	/**
	 * Per-run state lives in these fields (stacks, writer, counters), so one instance must not run
	 * two generations at the same time.
	 */
	private Node documentNode;
	private XMLStreamWriter staxWriter;
	private List<Fragment> fragments;
	/**
	 * Holds the element path from the template's root element down to the node being evaluated;
	 * joinNodePath turns it into the lookup key.
	 */
	private Stack<Node> nodeStack = new Stack<Node>();
	/**
	 * Template elements whose start tags are held back until something inside them is written, so
	 * wrappers around empty results never appear in the output.
	 */
	private Stack<Node> wrapperElementStack = new Stack<Node>();
	/**
	 * Counts held-back start tags that were actually written; callers take a snapshot before a
	 * subtree and compare afterwards to decide whether an end tag is owed.
	 */
	private int createdWrapperElements = 0;
	/**
	 * Key under which the matched Mapping is stored as DOM user data on the template node, so
	 * later rows skip the mapping search.
	 */
	private final static String MAPPING_KEY = "GARRINOR_ASSOCIATED_MAPPING";
	private FragmentStatementRunnerService fragmentStatementRunnerService;
	private User user = null;
	private String protocolCode;
	private BssProtocolAdapter bssProtocolAdapter;

	// caches the already processed fragments (optimization)
	private Map<String, Fragment> fragmentNodeCache = new HashMap<String, Fragment>();

	// Stores the duration for every fragment handler
	private Map<String, Long> evaluationStatisticsMap = new HashMap<String, Long>();

	// Stores global script parameters
	private Map<String, Object> globalScriptParams;

	// Contains fragment names and handler processed counts
	private Map<String, Integer> fragmentProcessedCounts = new HashMap<String, Integer>();

	// Counts the Number of evaluated fragment relevant rows
	private int evaluatedFragmentCount = 0;

	public StreamingXmlFragmentGenerator(
			FragmentStatementRunnerService fragmentStatementRunnerService,
			BssProtocolAdapter bssProtocolAdapter, String protocolCode) {
		this.fragmentStatementRunnerService = fragmentStatementRunnerService;
		this.bssProtocolAdapter = bssProtocolAdapter;
		this.protocolCode = protocolCode;
	}

	/**
	 * Starts generating the XML subsequently by replacing all specified
	 * {@link Fragment} elements using the {@link FragmentStatementRunnerService}.
	 * 
	 * @param fragmentDefinition
	 *            the object model instance
	 * @param templateInputStream
	 *            the template to process
	 * @param outputStream
	 *            the stream where the resulting XML is written into
	 * @param globalSqlScriptParams
	 *            a map with script parameters
	 */
	public void startGenerator(FragmentDefinition fragmentDefinition,
			InputStream templateInputStream, OutputStream outputStream,
			Map<String, Object> globalSqlScriptParams) {

		startGeneratorAdvanced(fragmentDefinition, templateInputStream,
				outputStream, globalSqlScriptParams, "UTF-8", false);
	}

	/**
	 * Starts generating the XML subsequently by replacing all specified
	 * {@link Fragment} elements using the {@link FragmentStatementRunnerService}.
	 * 
	 * @param fragmentDefinition
	 *            the object model instance
	 * @param templateInputStream
	 *            the template to process
	 * @param outputStream
	 *            the stream where the resulting XML is written into
	 * @param globalScriptParams
	 *            a map with script parameters
	 * @param encoding
	 *            the xml encoding
	 * @param prettyPrintXml
	 *            <b>true</b> if the writes xml should be prettyprinted,
	 *            otherwise <b>false</b>
	 */
	public void startGeneratorAdvanced(FragmentDefinition fragmentDefinition,
			InputStream templateInputStream, OutputStream outputStream,
			Map<String, Object> globalScriptParams, String encoding,
			Boolean prettyPrintXml) {

		log.debug("Starting to stream XML data");

		// Per-run counters, the fragment lookups of the last definition and its user are reset so
		// that a reused instance runs and reports only this run.
		evaluatedFragmentCount = 0;
		evaluationStatisticsMap.clear();
		fragmentProcessedCounts.clear();
		fragmentNodeCache.clear();
		user = null;

		// These asserts sit outside the try block, so a null stream throws
		// IllegalArgumentException without writing the error protocol.
		Assert.notNull(templateInputStream,
				"The template input stream must not be null.");
		Assert.notNull(outputStream, "The output stream must not be null.");

		// Initiate a BSS protocol writer instance if an adapter is available, otherwise null
		ProtocolWriter protocolWriter = bssProtocolAdapter != null ? new ProtocolWriter(
				bssProtocolAdapter, "", "", "") : null;

		try {

			this.fragments = fragmentDefinition.getFragments();

			// setFeature throws ParserConfigurationException when the parser doesn't support a
			// feature; the handler below reports it as a misconfigured parser.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs of the template
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			this.documentNode = builder.parse(templateInputStream); // parses the
																	// input
																	// document

			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			// Add this property to get the double quotes to the XML Declaration
			factory.setProperty("com.ctc.wstx.useDoubleQuotesInXmlDecl", true);

			this.staxWriter = factory
					.createXMLStreamWriter(outputStream, encoding);

			// If enabled, the XML is being pretty printed
			if (prettyPrintXml) {
				// Indentation wraps the writer, so every later write, including the document end
				// and close, must go through this.staxWriter.
				this.staxWriter = new IndentingXMLStreamWriter(staxWriter);
			}

			this.globalScriptParams = globalScriptParams;
			// The user is exposed as a thread-local for the statement runner and is passed with
			// protocol entries; the finally block clears the thread-local again.
			if (globalScriptParams != null
					&& globalScriptParams.containsKey("USER_OBJ")) {
				user = (User) globalScriptParams.get("USER_OBJ");
				SecurityContextHelper.setThreadLocalUser(user);
			}

			// Write BeginProtocolMessage
			writeProtokollMessage(false, protocolWriter,
					fragmentDefinition.getBeginProtocolEntry(),
					fragmentProcessedCounts, globalScriptParams);

			// Must use the same case-insensitive comparator as the binary search in
			// getFragmentMatchingNodePath, or lookups miss fragments that exist.
			Collections
					.sort(fragments, new FragmentPathComparator()); // required for the
																	// binary search in
																	// getFragmentMatchingNodePath

			createdWrapperElements = 0;

			// The declared encoding is the same string the writer was created with, so the
			// declaration matches the bytes written.
			this.staxWriter.writeStartDocument(encoding, "1.0");

			// No fragment and no row: elements outside every fragment are copied as they are, and
			// only fragment paths trigger statements.
			evaluateFragment(null, documentNode, null);

			this.staxWriter.writeEndDocument();
			// Closing a StAX writer doesn't close the underlying stream; the caller still owns
			// outputStream.
			this.staxWriter.close();

			if (log.isTraceEnabled()) {
				for (Map.Entry<String, Long> entry : evaluationStatisticsMap
						.entrySet()) {
					// Durations are summed in milliseconds and divided as integers, e.g. 1999 ms
					// is logged as 1 second. The map is filled only when debug logging is on.
					log.trace("Fragment {} was processed in {} Seconds.",
							entry.getKey(),
							Math.round(entry.getValue() / 1000));
				}

				for (Map.Entry<String, Integer> entry : fragmentProcessedCounts
						.entrySet()) {
					log.trace("Fragment {} was processed {} times.",
							entry.getKey(), entry.getValue());
				}

				log.trace("Engine evaluated {} rows.", evaluatedFragmentCount);
			}

			log.debug("Completed the writing of the XML file");

			// Write EndProtocolMessage
			writeProtokollMessage(false, protocolWriter,
					fragmentDefinition.getEndProtocolEntry(),
					fragmentProcessedCounts, globalScriptParams);

		} catch (IOException e) {
			// Each handler writes the error protocol before wrapping, with the exception message
			// available to templates as params.error.
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			throw new StreamingXmlFragmentGeneratorFailedException(
					"A referenced resource file couldn't be accessed.", e);
		} catch (IllegalArgumentException e) {
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The referenced resource files couldn't be found.", e);
		} catch (SAXException e) {
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter service failed due to a SAX error.", e);
		} catch (ParserConfigurationException e) {
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The parser is misconfigured.", e);
		} catch (XMLStreamException e) {
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter failed to stream the XML.", e);
		} catch (Exception e) {
			writeErrorProtocol(e, fragmentDefinition.getErrorProtocolEntry(),
					protocolWriter, globalScriptParams);
			// Rethrown unwrapped; this includes StreamingXmlFragmentGeneratorFailedException
			// raised during recursion and failures from protocol templates.
			throw e;
		} finally {
			// Runs on success and failure alike, so the statement runner's resources and the
			// thread-local user never outlive one call.
			fragmentStatementRunnerService.cleanUpResources();
			SecurityContextHelper.clearThreadLocalUser();
		}
	}

	/**
	 * Walks the element children of currentNode. A child whose path names a fragment runs that
	 * fragment's statement and recurses once per row; other children are either written through a
	 * mapping of the enclosing fragment or copied unchanged.
	 */
	protected void evaluateFragment(final Fragment fragment, Node currentNode,
			final DataRow parentDataRow) {

		final NodeList childNodes = currentNode.getChildNodes();

		// iterates through the document and looks if every node matches
		// with one of the given fragment definitions
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node childNode = childNodes.item(index);

			// Text, comments and other non-element nodes are skipped here; leaf text is written by
			// writeOriginalNode or replaced by mapping values.
			if (childNode.getNodeType() != Node.ELEMENT_NODE)
				continue; // ignore all as no node information

			// push the XML node to the stack so that it can be compared with
			// the
			// fragment element. If the fragment element is a child of this
			// node,
			// then it's value will be set in this node.

			nodeStack.push(childNode);

			// checks whether the current node is relevant for the current
			// fragment
			final Fragment matchingFragment = getFragmentMatchingNodePath(childNode);
			// The fragment element itself is not written here; it goes on the wrapper stack and
			// appears only if a row produces output below it.
			if (matchingFragment != null) {

				final long evalTimeStart = System.currentTimeMillis();

				int nestingCount = 0;

				// Add the wrapperElement to the stack and remember the number
				// of elements that have
				// existed before the new element was pushed on the stack. (The
				// final XML element
				// that is relevant for the binding was already pushed on the
				// stack)
				if (matchingFragment.isContainerElement()) {
					// A container element is pushed once for all rows, so all rows share a single
					// element, which is closed after the last row.
					wrapperElementStack.add(nodeStack.peek());
					nestingCount = createdWrapperElements;
				}

				// Now executes the SQL statement to extract individual data
				// rows .
				// Every record will trigger this DataRowProviderCallbackHandler
				// again.
				// This mechanism is used to stream the records directly to the
				// XML stream
				// to reduce the memory consumption.
				fragmentStatementRunnerService.executeFragmentStatement(
						matchingFragment, parentDataRow, globalScriptParams,
						new DataRowProviderCallbackHandler() {

							// Called by the statement runner once per record, while the runner is
							// still reading, so rows are streamed rather than collected.
							@Override
							public void handleRow(DataRow row) {

								try {
									// write all open (unwritten) wrapper
									// elements
									if (!matchingFragment
											.isContainerElement()) {

										// A non-container fragment element is pushed again for
										// every row, so each row gets its own copy of the element,
										// or none if the row writes nothing.
										wrapperElementStack.add(nodeStack
												.peek());

										// store the number of wrapper elements
										// before the new-row-specific wrapper
										// element was added (in case that
										// this fragment won't be rendered, the
										// old wrapper elements must still be
										// there)
										int childElementDepth = createdWrapperElements;

										evaluateFragment(matchingFragment,
												childNode, row);

										// Remove the new elements from the stack
										// again
										closeWrapperElement(
												wrapperElementStack,
												createdWrapperElements,
												childElementDepth);

									} else {
										evaluateFragment(matchingFragment,
												childNode, row);
									}
									// Counted per base element; these counts reach protocol
									// templates as "sum".
									incrementCounterForFragment(matchingFragment
											.getBaseElement());
									evaluatedFragmentCount++;

								} catch (StreamingXmlFragmentGeneratorFailedException e) {
									// Passed through as is so nested fragments don't wrap the same
									// failure twice.
									throw e;
								} catch (Exception e) {
									// Ensures that only StreamingXmlFragmentGeneratorFailedException
									// is thrown.
									throw new StreamingXmlFragmentGeneratorFailedException(
											e);
								}
							}

						});

				// All child rows have been processed and the wrapper element
				// needs to be removed from the stack.
				if (matchingFragment.isContainerElement()) {
					closeWrapperElement(wrapperElementStack,
							createdWrapperElements, nestingCount);
				}

				// The time includes nested fragments evaluated inside the rows, so the totals of
				// an outer and an inner fragment overlap.
				if (log.isDebugEnabled()) {
					Long evalTime = evaluationStatisticsMap
							.get(matchingFragment.getBaseElement());
					if (evalTime == null) {
						evalTime = 0L;
					}

					evalTime = evalTime + (System.currentTimeMillis() - evalTimeStart);

					evaluationStatisticsMap.put(matchingFragment.getBaseElement(), evalTime);
				}

			} else {

				// Does the node contain a mapping that can be applied?
				boolean validMappingFound = findAndApplyMapping(childNode,
						fragment, parentDataRow);

				// No mapping could be found
				if (!validMappingFound) {

					// An element with neither a fragment nor a mapping is copied with its
					// attributes; children are still evaluated so fragments nested below it still
					// run.
					try {
						// write all open wrapper elements
						int nestingCount = writeWrapperElements(wrapperElementStack);
						if (nestingCount > 0) {
							createdWrapperElements += nestingCount;
						}

						// Any pending wrappers were just written, so this start tag lands inside
						// them. nodeStack.peek() is childNode.
						staxWriter.writeStartElement(nodeStack.peek()
								.getNodeName());

						// -------------------------------------------------------------------------------
						// An unmapped XML element is written together with the child fragments.
						// This is done recursively to ensure that any subfragments are processed.
						// -------------------------------------------------------------------------------

						// Write the original node with all child elements
						writeOriginalNode(childNode);

						// Evaluate the contained child nodes
						evaluateFragment(fragment, childNode, parentDataRow);

						// The end tag must follow the recursion so child output stays inside this
						// element.
						staxWriter.writeEndElement();
						
					} catch (XMLStreamException e) {
						throw new StreamingXmlFragmentGeneratorFailedException(
								"The exporter failed to stream the XML.", e);
					}
				}				
			}
			// Every element pushed above is popped here, keeping nodeStack equal to the path of
			// the current node.
			nodeStack.pop(); // remove top XML node from the stack
		
			
		}
		
	}

	/**
	 * Used for held-back wrapper elements; copies the template attributes as they are.
	 */
	private void writeStartElementWithAttributes(Node startElementNode) {
		
		try {
			
			staxWriter.writeStartElement(startElementNode.getNodeName());
			NamedNodeMap attributes = startElementNode.getAttributes();
			
			for (int i=0; i < attributes.getLength(); i++) {
				String attributeName = attributes.item(i).getNodeName();
				String attributeValue = attributes.item(i).getNodeValue();
				
				staxWriter.writeAttribute(attributeName, attributeValue);
			}
		} catch (XMLStreamException e) {
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter failed to stream the XML.", e);
		}
	}
	
	/**
	 * Must run right after writeStartElement: StAX accepts attributes only before any content of
	 * the element is written.
	 */
	private void writeOriginalNode(Node childNode) {
	
		try {
			
			log.trace("Writing out the original node '{}' because no mapping was found. Note: This case should be very rare.", childNode.getNodeName());

			NamedNodeMap attributes = childNode.getAttributes();

			for (int i = 0; i < attributes.getLength(); i++) {
				String attributeName = attributes.item(i).getNodeName();
				String attributeValue = attributes.item(i).getNodeValue();

				staxWriter.writeAttribute(attributeName, attributeValue);
			}

			// Text is copied only for leaf elements; with element children the recursion handles
			// the content, and whitespace-only text is dropped.
			if (!containsElementNodes(childNode)
					&& StringUtils.isNotBlank(childNode.getTextContent())) {
				staxWriter.writeCharacters(childNode.getTextContent());
			}
		} catch (XMLStreamException e) {
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter failed to stream the XML.", e);
		}
	}
	
	/**
	 * Names are joined with '/', e.g. stack [orders, order, item] gives "orders/order/item".
	 */
	private String joinNodePath(Stack<Node> nodes) {
		List<String> nodeNames = new ArrayList<String>();
		for (Node n : nodes) {
			nodeNames.add(n.getNodeName());
		}
		return StringUtils.join(nodeNames, '/');
	}

	/**
	 * Returns false when no fragment is in scope or no mapping path matches, letting the caller
	 * copy the element unchanged.
	 */
	private boolean findAndApplyMapping(Node childNode, Fragment fragment,
			DataRow dataRow) {

		if (fragment == null)
			return false;

		// get to objects that represent the current element and its path	
		final List<Mapping> mappings = fragment.getMappings();
		final String joinedNodePath = joinNodePath(nodeStack);
	
		// ---------------------------------------------------------
		// Is there already a mapping cached for the current node?
		// ---------------------------------------------------------
		if (childNode.getUserData(MAPPING_KEY) != null) {	
			// The template node is visited again for every row, so the mapping found on the first
			// visit is reused.
			Mapping mapping = (Mapping) childNode.getUserData(MAPPING_KEY);
			applyMappingOnBinding(childNode, fragment, dataRow, mapping);
			return true;
		}

		// ---------------------------------------------------------
		// No mapping cached. Search for a matching mapping
		// ---------------------------------------------------------
		
		// iterate over all mapping to look for matching elements
		for (Mapping mapping : mappings) {

			// build the whole path to the current element
			String baseElement = fragment.getBaseElement();

			final String relativeElement = mapping.getMappingElement();
			// E.g. base "orders/order" with mapping element "id" gives "orders/order/id"; a null
			// mapping element means the base path itself.
			final String qualifiedPath = baseElement 
				+ (relativeElement != null ? "/" + relativeElement : "");

			log.trace("Comparing fragment path '{}' with current path '{}'", qualifiedPath, joinedNodePath);

			// Compared ignoring case, like fragment lookup.
			if (qualifiedPath.equalsIgnoreCase(joinedNodePath)) {
				
				log.trace("A matching mapping for the element '{}' was found.", relativeElement);	
				
				// ---------------------------------------------------------
				// Cache the matching mapping object for the current node
				// ---------------------------------------------------------
				childNode.setUserData(MAPPING_KEY, mapping, null);
				
				applyMappingOnBinding(childNode, fragment, dataRow, mapping);
				
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the XML element of the given mapping using the values of the
	 * current record.
	 * @param childNode
	 *            the matching node (must be an element)
	 * @param fragment
	 *            the fragment containing subfragments
	 * @param dataRow
	 *            the current record in scope
	 * @param mapping
	 *            the mapping that matches the current XML node
	 */
	private void applyMappingOnBinding(Node childNode, Fragment fragment,
			DataRow dataRow, Mapping mapping) {

		try {

			// -------------------------------------------------------------------
			// The element is only written if its subtree produces any output
			// -------------------------------------------------------------------
			if (mapping.isElementOutputOnEmptySubtreeDenied()) {
				// Held back like a wrapper: the element appears only if evaluating its children
				// writes something.
				wrapperElementStack.add(childNode);

				int nestingCount = createdWrapperElements;
				evaluateFragment(fragment, childNode, dataRow);

				closeWrapperElement(wrapperElementStack, createdWrapperElements,
						nestingCount);

			// ---------------------------------------------------------
			// Element can be written out as matching mapping is found
			// ---------------------------------------------------------
			} else {

				// -----------------------------------------------------------------------------------------
				// Collect all attributes (including custom attributes) that should be rendered
				// -----------------------------------------------------------------------------------------
				Map<String, String> attributesToBeWritten = new HashMap<String, String>();

				// Get all attribute mappings that should be rendered
				List<Attribute> attributeMappings = mapping
						.getAttributeMappings();

				// Iterate over all attribute mappings
				for (Attribute attribute : attributeMappings) {
					// A default value is used unless a source field or expression is set; then the
					// row's value replaces it, even when that value is null.
					String name = attribute.getName();
					String value = attribute.getDefaultValue();

					// Get the value from the sourceField or the custom value expression
					if (attribute.getSourceField() != null
							|| attribute.getCustomValueExpression() != null) {

						value = dataRow.getXmlCompatibleData(
								attribute.getSourceField(),
								attribute.getCustomValueExpression(),
								attribute.getConversionHint());
					}

					// If no value can be determined, leave the attribute out from the writing loop
					if (value == null && attribute.isRemoveEmptyAttribute()) {
						// Null values are dropped only when removeEmptyAttribute is set; otherwise
						// they are written as empty attributes.
						continue;
					}

					// The attributes are remembered in a map so that they can be written only
					// after that all node attributes have been extracted from the source document
					attributesToBeWritten.put(name, value);
				}

				// Gather all non-mapped attributes of the current element (no duplicates!)
				if (childNode.hasAttributes()) {

					// Lookup map for attribute mappings
					Map<String, Attribute> attribMap = mapping
							.getAttributeMap();

					// Template attributes without an attribute mapping are copied; because the map
					// is keyed by name, no attribute is written twice.
					for (int idx = 0; idx < childNode.getAttributes()
							.getLength(); idx++) {
						
						// If the attribute wasn't mapped, simple copy the original value
						if (!attribMap.containsKey(childNode.getAttributes()
								.item(idx).getNodeName())) {
							attributesToBeWritten.put(childNode.getAttributes()
									.item(idx).getNodeName(), childNode
									.getAttributes().item(idx).getNodeValue());
						}
					}
				}

				// Extract the value for the XML element
				String value = mapping.getDefaultValue();
				
				// At least the sourceField or the customValueExpression must be set (or both), otherwise
				// there is no mapping possible  
				if (mapping.getSourceField() != null
						|| mapping.getCustomValueExpression() != null) {
					
					// Unlike attributes, a null row value keeps the default value of the element.
					String dataValue = dataRow.getXmlCompatibleData(
							mapping.getSourceField(),
							mapping.getCustomValueExpression(),
							mapping.getConversionHint());
					
					// If result is not <b>null</b>, then override the default value
					if (dataValue != null) {
						value = dataValue;
					}
				}
				
				// Don't remove the node, if:
				//  A) There is any attribute that should be written out
				//  B) There is a value to put into the node  
				//  C) removeEmptyElement is not set
				if (!attributesToBeWritten.isEmpty()
						|| value != null
						|| !mapping.isRemoveEmptyElement()) {
					
					// Write all open wrapper elements
					int nestingCount = writeWrapperElements(wrapperElementStack);
					if (nestingCount > 0) {
						createdWrapperElements += nestingCount;
					}
					
					// When this point is reached, all open wrapper elements were written and the actual 
					// node is allowed to be written.

					staxWriter.writeStartElement(nodeStack.peek().getNodeName());
					
					// Write all attributes
					for (Map.Entry<String, String> entry : attributesToBeWritten.entrySet()) {
						// Output order follows HashMap iteration, not the template.
						// ObjectUtils.toString writes a null value as "".
						staxWriter.writeAttribute(entry.getKey(), ObjectUtils.toString(entry.getValue()));						
					}

					// CDATA is chosen by element type alone and then the children are not
					// evaluated. A null value writes an empty section.
					if (ElementType.CDATA.equals(mapping.getElementType())) {
						staxWriter.writeCData(ObjectUtils.toString(value));
					} else if (value != null) {
						staxWriter.writeCharacters(value);
					} else {
						
						// Element has subfragments that replace the content 
						// of the current element. 
						evaluateFragment(fragment, childNode, dataRow);
					}
					
					staxWriter.writeEndElement();
				}
			}
		} catch (XMLStreamException e) {
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter failed to stream the XML.", e);
		}
	}

	/**
	 * Writes start tags from the bottom of the stack upwards and empties the stack, e.g. [a, b]
	 * writes <a><b> and returns 2.
	 */
	private int writeWrapperElements(Stack<Node> elementStack) {

		int elementsWrittenCount = 0;
		
		if (!elementStack.isEmpty()) {
			while (!elementStack.isEmpty()) {
				writeStartElementWithAttributes(elementStack.firstElement());
				elementStack.remove(0);
				elementsWrittenCount++;
			}
		}
		return elementsWrittenCount;
	}

	/**
	 * Removes a wrapper element from the stack. If <code>createdWrapperElements</code>
	 * is greater than <code>lastElementCount</code>, then the element is closed.
	 * 
	 * @param elementStack
	 *            the stack of elements
	 * @param createdWrapperElements
	 *            the current number of elements on the stack
	 * @param lastElementCount
	 *            the last number of elements on the stack
	 */
	private void closeWrapperElement(Stack<Node> elementStack,
			int createdWrapperElements, int lastElementCount) {
		// Pops one held-back entry if any is left, and writes one end tag only when start tags
		// were written since the snapshot lastElementCount.
		try {
			if (!elementStack.isEmpty()) {
				elementStack.pop();
			}

			// New wrapper elements were written, so close one
			if (createdWrapperElements > lastElementCount) {
				staxWriter.writeEndElement();
				createdWrapperElements--;
			}
		} catch (XMLStreamException e) {
			throw new StreamingXmlFragmentGeneratorFailedException(
					"The exporter failed to stream the XML.", e);
		}
	}

	private boolean containsElementNodes(Node childNode) {
		int length = childNode.getChildNodes().getLength();

		for (int i = 0; i < length; i++) {
			if (childNode.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE)
				return true;
		}
		return false;
	}

	/**
	 * Results, including misses stored as null, are cached per exact path string, so each distinct
	 * path is searched only once.
	 */
	private Fragment getFragmentMatchingNodePath(Node node) {

		final String joinedNodePath = joinNodePath(nodeStack);

		// look if a corresponding fragment was already found. This is
		// some kind of optimization so that the stack must not be walked over
		// again
		if (fragmentNodeCache.containsKey(joinedNodePath)) {
			log.trace("A cached fragment for the node path '{}' was found.",
					joinedNodePath);
			return fragmentNodeCache.get(joinedNodePath);
		}

		// A probe carrying only the path; the comparator reads nothing else.
		Fragment searchFragment = new Fragment();
		searchFragment.setBaseElement(joinedNodePath);

		// use binary search to find matching fragment
		int foundOnIndex = Collections.binarySearch(fragments, searchFragment,
				new FragmentPathComparator());

		if (foundOnIndex >= 0) {
			log.trace("A matching fragment for the node path '{}' was found.",
					joinedNodePath);
			// With several fragments whose base elements differ only in case, the binary search
			// may return any one of them.
			fragmentNodeCache.put(joinedNodePath, fragments.get(foundOnIndex));
			return fragments.get(foundOnIndex);
		} else {
			// no matching fragment was found, set to null
			fragmentNodeCache.put(joinedNodePath, null);
			log.trace("No matching fragment for the node path '{}' was found.",
					joinedNodePath);
			return null;
		}
	}
	
	/**
	 * Increments the internal handler counter.
	 * @param baseElement
	 *            the key in the fragment processed counts
	 */
	protected void incrementCounterForFragment(String baseElement) {
		
		// Counts start at 1 on the first row of a base element.
		if (fragmentProcessedCounts.containsKey(baseElement)) {
			fragmentProcessedCounts.replace(baseElement,
					fragmentProcessedCounts.get(baseElement).intValue() + 1);
		} else {
			fragmentProcessedCounts.put(baseElement, 1);
		}
	}
	
	/**
	 * A null protocol entry writes nothing. Templates see the global parameters as "params" and
	 * the per-fragment row counts as "sum".
	 */
	private void writeProtokollMessage(Boolean isError,
			ProtocolWriter protocolWriter, Protocol protocol,
			Map<String, Integer> processedCounts, Map<String, Object> globalParams) {
		
		// Do nothing if there is no parameter set
		if (protocol == null) {
			return;
		}
		
		ExtendedStatementPreprocessorMvel2 processor = new ExtendedStatementPreprocessorMvel2();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("params", globalParams);
		paramMap.put("sum", processedCounts);

		if (protocolWriter != null) {
			// An empty message code on the entry falls back to the protocolCode given to the
			// constructor.
			protocolWriter.writeEntryUser(isError ? BssProtocolEntryLevel.ERROR
					: BssProtocolEntryLevel.INFO,
					(StringUtils.isNotEmpty(protocol.getMessageCode()) ? protocol
							.getMessageCode() : protocolCode),
					safeEvalMvelExpression(processor, protocol.getMessage(), paramMap),
					safeEvalMvelExpression(processor, protocol.getRemark(), paramMap),
					safeEvalMvelExpression(processor, protocol.getInfo1(), paramMap),
					safeEvalMvelExpression(processor, protocol.getInfo2(), paramMap),
					safeEvalMvelExpression(processor, protocol.getInfo3(), paramMap),
					safeEvalMvelExpression(processor, protocol.getInfo4(), paramMap),
					
					safeEvalMvelExpressionToInt(processor, protocol.getCount1(), paramMap),
					safeEvalMvelExpressionToInt(processor, protocol.getCount2(), paramMap),
					safeEvalMvelExpressionToInt(processor, protocol.getCount3(), paramMap),
					safeEvalMvelExpressionToInt(processor, protocol.getCount4(), paramMap),
					false,
					user);
		} else {
			// Without a protocol adapter only the message is logged; the remark, info and count
			// fields are not evaluated.
			log.info(safeEvalMvelExpression(processor, protocol.getMessage(), paramMap));
		}
	}
	
	private String safeEvalMvelExpression(
			ExtendedStatementPreprocessorMvel2 processor, String expression,
			Map<String, Object> paramMap) {

		// A null or empty expression gives "" without calling the preprocessor.
		String result = "";
		if (StringUtils.isNotEmpty(expression)) {
			result = processor.preprocess(expression, paramMap);
		}
		return result;
	}
	
	private int safeEvalMvelExpressionToInt(
			ExtendedStatementPreprocessorMvel2 processor, String expression,
			Map<String, Object> paramMap) {

		// A null or empty expression yields 0.
		int result = 0;
		if (StringUtils.isNotEmpty(expression)) {
			CompiledTemplate compTemplate = TemplateCompiler.compileTemplate(expression);
			Object value = TemplateRuntime.execute(compTemplate, paramMap);
			// Integer results are used as they are and String results are parsed, e.g. "42" gives
			// 42; any other result type yields 0.
			if (value instanceof Integer) {
				result = (Integer) value;
			}
			if (value instanceof String) {
				// A non-numeric string throws NumberFormatException out of the protocol writing.
				result = new Integer((String)value);
			}
		}
		return result;
	}

	private void writeErrorProtocol(Exception e, Protocol errorProtocol, ProtocolWriter writer, Map<String, Object> params) {
		// The message is put into the caller's own parameter map so error templates can read
		// params.error; with null params it is unavailable.
		if (params != null) {
			params.put("error", e.getMessage());
		}
		writeProtokollMessage(true, writer, errorProtocol, fragmentProcessedCounts, params);
	}

	private final class FragmentPathComparator implements Comparator<Fragment> {

		@Override
		public int compare(Fragment o1, Fragment o2) {
			// Ignoring case here makes both the sort and the binary search case-insensitive; a
			// null base element throws NullPointerException.
			return o1.getBaseElement().compareToIgnoreCase(
					o2.getBaseElement());
		}
	}
}
