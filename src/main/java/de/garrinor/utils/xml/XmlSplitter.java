package de.garrinor.utils.xml;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility tool for splitting big XML files. Uses fully streamed operations. Documents can be splitted at element
 * boundaries.
 */
public class XmlSplitter {

    private static final Logger log = LoggerFactory.getLogger(XmlSplitter.class);

    private List<String> partFilenames = new ArrayList<String>();

    /**
     * Returns the internal list of names of the created parts. Only valid after splitting has finished!
     * 
     * @return the names of the part files
     */
    public List<String> getPartFilenames() {
        return partFilenames;
    }

    /**
     * Generates a suitable name for partial files.
     * 
     * @param baseFilename
     *            the base name for the parts - the hull file name.
     * @param partNumber
     *            the number of the current part, used for naming.
     * @return the partial file name
     */
    private String generatePartFilename(String baseFilename, Integer partNumber) {
        String res = baseFilename;
        if (baseFilename.length() >= 4) {
            // The last four characters are dropped whatever they are, e.g. "data.xml" with part 7
            // gives "data-part-007.xml"; numbers above 999 are not truncated.
            res = StringUtils.left(baseFilename, baseFilename.length() - 4);
        }
        res = MessageFormat.format("{0}-part-{1}.xml", res, StringUtils.leftPad(partNumber.toString(), 3, '0'));
        return res;
    }

    /**
     * Tests if the current event is a suitable location for splitting the document.
     * 
     * @return the path of the element which allow splitting.
     */
    private String canSplitHere(List<String> splitableElementPathList, XMLEvent event, String currentElementPath) {
        String res = null;

        for (String splitableElementPath : splitableElementPathList) {
            // Paths have the form "/root/child/" with leading and trailing slash and compare
            // case-insensitively; the first matching entry wins. The prefix test also matches
            // every descendant of a splittable element.
            if (StringUtils.startsWithIgnoreCase(currentElementPath, splitableElementPath)
                    || (event.isEndElement() && StringUtils.equalsIgnoreCase(splitableElementPath, currentElementPath
                            + event.asEndElement().getName().getLocalPart() + "/"))) {
                res = splitableElementPath;
                break;
            }
        }

        return res;
    }

    /**
     * Splits up a XML document into smaller parts. The parts contains all elements from the root element down to the
     * split point.
     * 
     * @param splitableElementPathList
     *            a list of paths which point to SIBLING elements that allow splitting - if it is the first of the
     *            succeeding elements.
     * @param chunkSize
     *            the approx. size of a chunk after which the splitting should occur
     */
    public void splitToFiles(InputStream inStream, List<String> splitableElementPathList, String baseFilename,
            int chunkSize, String encoding) {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

        try {
            // Reset so the list reflects only this call.
            partFilenames.clear();

            // setup reading and the buffer queues
            XMLEventReader reader = inputFactory.createXMLEventReader(inStream);

            // xml headers and root element, always present at the beginning of a document
            ArrayList<XMLEvent> eventsBeforeSplitableElements = new ArrayList<XMLEvent>();
            // footer elements like comments, whitespace and root element - they are placed after the last of the
            // splitable elements
            ArrayList<XMLEvent> eventsAfterSplitableElements = new ArrayList<XMLEvent>();

            ArrayList<StreamXMLEventWriter> partList = new ArrayList<StreamXMLEventWriter>();

            // headers, everything before the root tag plus the root tag
            XMLEvent docDeclaration = reader.nextEvent(); // xml definition node
            // nextTag skips whitespace, comments and processing instructions and throws if
            // anything else precedes the root start tag.
            XMLEvent rootElement = reader.nextTag(); // document node must be next

            eventsBeforeSplitableElements.add(docDeclaration);
            eventsBeforeSplitableElements.add(rootElement);

            // path stack
            Stack<String> elementStack = new Stack<String>();
            elementStack.add(rootElement.asStartElement().getName().getLocalPart());

            int partNumber = 1;
            StreamXMLEventWriter currentPart = null;

            // footer elements aren't already read
            boolean splitableElementFound = false;
            while (reader.hasNext()) {
                XMLEvent event = reader.nextEvent();

                if (event.isStartElement()) {
                    elementStack.add(event.asStartElement().getName().getLocalPart());
                }
                if (event.isEndElement()) {
                    elementStack.pop();
                }

                // create current path from stack elements
                String currentElementPath = "/" + StringUtils.join(elementStack.toArray(), '/') + "/";

                // test if a splitable element comes now into processing
                String selectedPath = canSplitHere(splitableElementPathList, event, currentElementPath);
                if (selectedPath != null) { // we are in a splitable element ...
                    splitableElementFound = true;

                    // if its a start element of a splitable tag we can decide to start a new part bases on the size
                    if (event.isStartElement() && StringUtils.equalsIgnoreCase(currentElementPath, selectedPath)) {
                        if (currentPart == null) {
                            currentPart = setupPartWriter(outputFactory, baseFilename, partNumber, partList,
                                    eventsBeforeSplitableElements, encoding);
                        } else {
                            if (currentPart != null && currentPart.size() > chunkSize * 0.98) {
                                // size() counts only bytes already in the file; events still held
                                // by the event writer or the 8192-byte stream buffer are not
                                // included. With chunkSize 1000 a new part starts once that count
                                // passes 980.
                                partNumber++;
                                currentPart = setupPartWriter(outputFactory, baseFilename, partNumber, partList,
                                        eventsBeforeSplitableElements, encoding);
                            }
                        }
                    }

                    // Events between two splittable elements belong to the current part; only
                    // those after the last splittable element remain as footer.
                    currentPart.writeEventList(eventsAfterSplitableElements);
                    eventsAfterSplitableElements.clear();
                    currentPart.getPartWriter().add(event);
                } else {
                    if (!splitableElementFound) {
                        // Everything before the first splittable element becomes header and is
                        // copied into every part.
                        eventsBeforeSplitableElements.add(event);
                    } else {
                        if (splitableElementFound) {
                            // Non-matching events after the first splittable element, such as the
                            // root end tag, are buffered; those left after the last splittable
                            // element are written as footer to every part once parsing ends.
                            eventsAfterSplitableElements.add(event);
                        }
                    }
                }
            }

            // add the footer to all parts which was buffered while parsing the source doc
            for (StreamXMLEventWriter part : partList) {
                part.writeEventList(eventsAfterSplitableElements);

                part.flushAndClose();
            }
        } catch (Exception e) {
            // Failures are logged and rethrown, so no caller reads the names of incomplete parts.
            String message = MessageFormat.format("Can not split the XML document {0}. Cause: {1} ", baseFilename,
                    e.getMessage());
            log.error(message, e);
            throw new IllegalStateException(message, e);
        }
    }

    private StreamXMLEventWriter setupPartWriter(XMLOutputFactory outputFactory, String baseFileName, int partNumber,
            List<StreamXMLEventWriter> partList, List<XMLEvent> initalEvents, String encoding)
            throws FileNotFoundException, XMLStreamException {
        String partFileName = generatePartFilename(baseFileName, partNumber);
        // The name is recorded before the file is opened, so it stays listed even if opening
        // fails.
        partFilenames.add(partFileName);

        StreamXMLEventWriter res = new StreamXMLEventWriter(outputFactory, partFileName, encoding);
        partList.add(res);
        // Each new part is seeded with the header, so it opens with the declaration and the root
        // start tag.
        if (initalEvents != null) {
            res.writeEventList(initalEvents);
        }

        return res;
    }

    private class StreamXMLEventWriter {
        private XMLEventWriter partWriter;

        private BufferedOutputStream outputStream;
        private FileOutputStream fileOutputStream;

        public StreamXMLEventWriter(XMLOutputFactory outputFactory, String targetFileName, String encoding)
                throws FileNotFoundException, XMLStreamException {
            fileOutputStream = new FileOutputStream(targetFileName);
            outputStream = new BufferedOutputStream(fileOutputStream, 8192);
            partWriter = outputFactory.createXMLEventWriter(outputStream, encoding);

        }

        public void flushAndClose() throws XMLStreamException, IOException {
            // The event writer is closed before the byte stream, so its buffered output reaches
            // the stream first.
            partWriter.flush();
            partWriter.close();
            outputStream.flush();
            outputStream.close();
        }

        public void writeEventList(List<XMLEvent> eventList) throws XMLStreamException {
            if (eventList != null) {
                for (XMLEvent event : eventList) {
                    partWriter.add(event);
                }
                partWriter.flush();
            }
        }

        public XMLEventWriter getPartWriter() {
            return partWriter;
        }

        /**
         * Tests the size of the output stream.
         * 
         * @return the current size of the target file
         * @throws IOException
         */
        public long size() throws IOException {
            // Reflects only bytes that have reached the file.
            return fileOutputStream.getChannel().size();
        }
    }

}
