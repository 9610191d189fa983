/*
 * Turns the camera's XML replies into numbers, maps and parameter models. Each public method
 * parses the text with document() and then walks the DOM by tag. Single values come from the first
 * matching element anywhere in the document, while per-item data is read with children() and
 * childText(), which look only one level down. Every parse builds its own DocumentBuilder, so the
 * methods share no state.
 */
package x1.Studio.Xml;

import com.solbetro.roprocam.util.NVTDataCenter.LuRTSPParamModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the camera's XML replies. A failed request gives "", so every method takes null, "" and
 * text that is not XML without throwing and returns its "nothing" result instead.
 */
public class ParseXml {

    /** The reply's Value if it has one, else its Status; -1 when it has neither. */
    public int readStringXmlOut(String xml) {
        // Values outside the int range give -1 rather than a wrapped number: 3000000000 gives -1,
        // not -1294967296.
        long value = readStringXmlOutLong(xml);
        return value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ? -1 : (int) value;
    }

    public long readStringXmlOutLong(String xml) {
        Document doc = document(xml);
        if (doc == null) return -1;
        // Value is preferred even when its text is not a number: a reply with Value "abc" and
        // Status 0 gives -1, not 0.
        String text = firstText(doc, "Value");
        if (text == null) text = firstText(doc, "Status");
        try {
            return text == null ? -1 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The reply's String text; null when there is none. */
    public String readStringXmlOutString(String xml) {
        Document doc = document(xml);
        return doc == null ? null : firstText(doc, "String");
    }

    /** The text of each element that holds no other element, by its tag; null when not XML. */
    public Map<String, String> parseToDict(String xml) {
        Document doc = document(xml);
        if (doc == null) return null;
        Map<String, String> dict = new HashMap<String, String>();
        // The "*" list holds every element, the root included, in document order.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            // Only leaves are kept; when a tag occurs twice, the later text overwrites the earlier
            // one.
            if (children(element, null).isEmpty()) {
                dict.put(element.getTagName(), element.getTextContent().trim());
            }
        }
        return dict;
    }

    /** Each Cmd with the Status that follows it (the 3014 reply). */
    public Map<Integer, Integer> parse(String xml) {
        Map<Integer, Integer> status = new HashMap<Integer, Integer>();
        Document doc = document(xml);
        if (doc == null) return status;
        // Holds the last Cmd not yet paired; a Status with no Cmd before it, or a second Status
        // after one Cmd, is skipped.
        Integer cmd = null;
        NodeList all = doc.getElementsByTagName("*");
        // Example: Cmd 2001, Status 0, Cmd 2002, Status -22 gives {2001=0, 2002=-22}. A Cmd whose
        // text is not a number leaves cmd null, so its Status is dropped, and a repeated Cmd keeps
        // the later Status.
        for (int i = 0; i < all.getLength(); i++) {
            Element element = (Element) all.item(i);
            if (element.getTagName().equals("Cmd")) {
                cmd = toInt(element.getTextContent());
            } else if (element.getTagName().equals("Status") && cmd != null) {
                Integer value = toInt(element.getTextContent());
                if (value != null) status.put(cmd, value);
                cmd = null;
            }
        }
        return status;
    }

    /** One model per Item of the 3031 menu, keyed by the model's name. */
    public Map<String, LuRTSPParamModel> parseBasicSetting(String xml) {
        Map<String, LuRTSPParamModel> dict = new HashMap<String, LuRTSPParamModel>();
        Document doc = document(xml);
        if (doc == null) return dict;
        // Items are found at any depth, but Cmd, Name, MenuList and Option are read only as direct
        // children.
        for (Element item : descendants(doc, "Item")) {
            Integer cmd = toInt(childText(item, "Cmd"));
            String name = childText(item, "Name");
            // An Item without a numeric Cmd or without a Name is skipped.
            if (cmd == null || name == null) continue;
            List<String> values = new ArrayList<String>();
            List<String> describs = new ArrayList<String>();
            for (Element menu : children(item, "MenuList")) {
                for (Element option : children(menu, "Option")) {
                    String index = childText(option, "Index");
                    String id = childText(option, "Id");
                    // An Option missing Index or Id is dropped, so values and describs stay the
                    // same length and pair up by position.
                    if (index != null && id != null) {
                        values.add(index);
                        describs.add(id);
                    }
                }
            }
            LuRTSPParamModel model = new LuRTSPParamModel(cmd, name, values, describs);
            // Keyed by the model's name field; when two Items share a name, only the later one is
            // kept.
            dict.put(model.name, model);
        }
        return dict;
    }

    /** The movie sizes of the 3030 reply as the model of command 2002; null when there is no Item. */
    public LuRTSPParamModel parseResCapacityXMLData(String xml) {
        Document doc = document(xml);
        if (doc == null) return null;
        List<String> values = new ArrayList<String>();
        List<String> describs = new ArrayList<String>();
        for (Element item : descendants(doc, "Item")) {
            String index = childText(item, "Index");
            String name = childText(item, "Name");
            if (index != null && name != null) {
                values.add(index);
                describs.add(name);
            }
        }
        // Only complete Index and Name pairs count, so a reply whose Items all lack one of them
        // also gives null.
        if (values.isEmpty()) return null;
        return new LuRTSPParamModel(2002, LuRTSPParamModel.g_rtsp_identify_movie_size, values, describs);
    }

    /** The files of the 3015 list: for each File, its child elements' texts by tag (NAME, FPATH, SIZE, TIMECODE, TIME, ATTR). */
    public List<Map<String, String>> parseFileList(String xml) {
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();
        Document doc = document(xml);
        if (doc == null) return files;
        for (Element file : descendants(doc, "File")) {
            // LinkedHashMap keeps the fields in the order the camera sent them; a File with no
            // child elements still adds an empty map.
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (Element field : children(file, null)) {
                fields.put(field.getTagName(), field.getTextContent().trim());
            }
            files.add(fields);
        }
        return files;
    }

    /**
     * Ignores warnings and recoverable errors and rethrows fatal ones, which document() turns into
     * null.
     */
    private static final ErrorHandler QUIET = new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) {
        }

        public void fatalError(SAXParseException e) throws SAXParseException {
            throw e;
        }
    };

    private static Document document(String xml) {
        // Blank text gives null without running the parser.
        if (xml == null || xml.trim().length() == 0) return null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(QUIET);
            // Trimmed because whitespace before an XML declaration is a fatal parse error.
            return builder.parse(new InputSource(new StringReader(xml.trim())));
        } catch (Exception e) {
            return null;
        }
    }

    private static String firstText(Document doc, String tag) {
        NodeList found = doc.getElementsByTagName(tag);
        // The first match anywhere in the document, not only under the root, trimmed.
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }

    private static List<Element> descendants(Document doc, String tag) {
        List<Element> list = new ArrayList<Element>();
        NodeList found = doc.getElementsByTagName(tag);
        for (int i = 0; i < found.getLength(); i++) list.add((Element) found.item(i));
        return list;
    }

    /** The child elements of parent, those with the given tag when tag is not null. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<Element>();
        // Walks direct children only, unlike getElementsByTagName, which searches the whole
        // subtree.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(n.getNodeName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String childText(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent().trim();
    }

    private static Integer toInt(String text) {
        try {
            // Surrounding spaces are allowed, so " 12 " gives 12, while "1.5" or "" gives null.
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
