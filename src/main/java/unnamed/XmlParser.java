package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

/**
 * A small non-validating XML parser. Reads a UTF-8 document and reports it to
 * a handler: startDocument and endDocument around the document, startElement with the
 * attributes and endElement for each element, characters for the text of an
 * element. The XML declaration, processing instructions, comments and
 * DOCTYPE are skipped.
 */
public final class XmlParser {
    /** The attributes of the element being reported. */
    private final ParamTable attributes;
    private LineCountingReader source;

    public XmlParser() {
        this(new ParamTable());
    }

    /**
     * @param attributes the table that receives the attributes of each
     *  element before it is handed to the handler.
     */
    public XmlParser(ParamTable attributes) {
        this.attributes = attributes;
    }

    /** Parses a document into the handler. */
    public final void parseTo(InputStream in, NullHandler handler) throws EOFException, WrappedException {
        parse(in, handler);
    }

    /**
     * Parses a document into the handler.
     * @throws EOFException the document ends inside an element.
     * @throws WrappedException the document is malformed or the handler
     *  failed; the error tells the line and column.
     */
    public final void parse(InputStream in, NullHandler handler) throws EOFException, WrappedException {
        // A fresh reader per call, whose line and column numbers locate errors.
        source = new LineCountingReader(new PushbackCharReader(new Utf8Reader(in)));
        LocatedParseException error;
        try {
            handler.startDocument();
            readDocument(handler);
            handler.endDocument();
            return;
        } catch (EOFException e) {
            throw e;
        } catch (LocatedParseException e) {
            error = e;
        } catch (Exception e) {
            // Any other failure, including one from the handler, becomes a parse error with the
            // current position. A null message falls back to toString.
            error = new LocatedParseException(e.getMessage() != null ? e.getMessage() : e.toString(),
                    source.lineNumber, source.columnNumber, e);
        }
        // The handler sees the error before it is thrown.
        handler.raise(error);
        throw error;
    }

    private void readDocument(NullHandler handler) throws IOException, WrappedException {
        // Names of the open elements, innermost on top, used to match end tags.
        Stack open = new Stack();
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = source.read()) != -1) {
            if (c == '<') {
                char d = next();
                if (d == '!') {
                    if ((d = next()) == '-') {
                        // "<!-" must go on as "<!--"; the comment text is discarded.
                        expect("-");
                        readPast("-->", null);
                    } else if (d == '[') {
                        expect("CDATA[");
                        // CDATA text goes into the element text as is, with no entity decoding.
                        readPast("]]>", text);
                    } else {
                        skipDeclaration();
                    }
                } else if (d == '?') {
                    readPast("?>", null);
                } else if (d == '/') {
                    // Pending text is handed over first so characters comes before endElement.
                    flushText(handler, open, text);
                    String name = readName();
                    if (skipSpace() != '>') {
                        throw error("'>' expected");
                    }
                    // The end tag must close the innermost open element. "<a><b></a>" fails on
                    // "a".
                    if (open.empty() || !open.pop().equals(name)) {
                        throw error("Unexpected end tag '" + name + "'");
                    }
                    handler.endElement(name);
                } else {
                    // Puts the first char of the name back for readName.
                    source.unread();
                    flushText(handler, open, text);
                    String name = readName();
                    boolean empty = readAttributes();
                    handler.startElement(name, attributes);
                    // An empty-element tag gets its endElement at once and is never pushed.
                    if (empty) {
                        handler.endElement(name);
                    } else {
                        open.push(name);
                    }
                }
            } else if (c == '&') {
                text.append(readEntity(handler));
            } else {
                text.append((char) c);
            }
        }
        // Checked before the last flush, so text after an unclosed element is never reported.
        if (!open.empty()) {
            throw new EOFException("Unexpected end of document, '" + open.peek() + "' is not closed");
        }
        flushText(handler, open, text);
    }

    /** Hands the text read so far to the handler. Text outside the root element is not reported. */
    private void flushText(NullHandler handler, Stack open, StringBuffer text) throws WrappedException {
        if (text.length() > 0) {
            String s = text.toString();
            text.setLength(0);
            // Whitespace outside the root is dropped. Other text goes to handler.handle, which
            // decides whether it is fatal.
            if (!open.empty()) {
                handler.characters(s);
            } else if (s.trim().length() > 0) {
                handler.handle(error("Text outside of the root element"));
            }
        }
    }

    /**
     * Reads the attributes of a start tag up to its end.
     * @return true for an empty element tag.
     */
    private boolean readAttributes() throws IOException, WrappedException {
        attributes.clear();
        char c;
        // Ends at '>' or '/'. Otherwise the char is the start of a name and is put back.
        while ((c = skipSpace()) != '>' && c != '/') {
            source.unread();
            String key = readName();
            if (skipSpace() != '=') {
                throw error("'=' expected after '" + key + "'");
            }
            char quote = skipSpace();
            if (quote != '"' && quote != '\'') {
                throw error("Quote expected");
            }
            StringBuffer value = new StringBuffer();
            // The value runs to the matching quote, so the other quote char may appear inside it.
            while ((c = next()) != quote) {
                if (c == '&') {
                    value.append(readEntity(null));
                } else {
                    value.append(c);
                }
            }
            attributes.m_keys.addElement(key);
            attributes.m_values.put(key, value.toString());
        }
        if (c == '/') {
            expect(">");
            return true;
        }
        return false;
    }

    private String readName() throws IOException, WrappedException {
        StringBuffer name = new StringBuffer();
        char c;
        // A name ends at whitespace, '/', '>' or '='. The delimiter is put back, so "<br/>" gives
        // "br" and leaves "/>".
        while (" \t\r\n/>=".indexOf(c = next()) == -1) {
            name.append(c);
        }
        source.unread();
        if (name.length() == 0) {
            throw error("Name expected");
        }
        return name.toString();
    }

    /** Decodes a character reference or one of the entities StringFunctions knows. */
    private String readEntity(NullHandler handler) throws IOException, WrappedException {
        StringBuffer name = new StringBuffer();
        char c;
        while ((c = next()) != ';') {
            name.append(c);
        }
        // Decodes by feeding the reference back through StringFunctions.readText.
        String decoded = StringFunctions.readText(new StringCharReader("&" + name + ";"), '<', true);
        // A "?" from a named entity counts as unknown. Numeric references and entities in
        // attribute values (null handler) are never reported.
        if (handler != null && decoded.equals("?") && name.length() > 0 && name.charAt(0) != '#') {
            handler.handle(error("Unknown entity '&" + name + ";'"));
        }
        return decoded;
    }

    /** Skips a DOCTYPE or other declaration, with its internal subset. */
    private void skipDeclaration() throws IOException {
        int depth = 0;
        char c;
        // A '>' inside the bracketed subset does not end the declaration, for example in <!DOCTYPE
        // x [<!ENTITY a "b">]>.
        while ((c = next()) != '>' || depth > 0) {
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            }
        }
    }

    /**
     * Reads up to and including the end marker, keeping what comes before it
     * in text if text is not null.
     */
    private void readPast(String end, StringBuffer text) throws IOException {
        // A window as long as end. Chars pushed out of it belong to the content: "ab]]>" leaves
        // "ab" in text.
        StringBuffer tail = new StringBuffer();
        while (!end.equals(tail.toString())) {
            tail.append(next());
            if (tail.length() > end.length()) {
                if (text != null) {
                    text.append(tail.charAt(0));
                }
                tail.deleteCharAt(0);
            }
        }
    }

    private void expect(String s) throws IOException, WrappedException {
        for (int i = 0; i < s.length(); i++) {
            if (next() != s.charAt(i)) {
                throw error("'" + s + "' expected");
            }
        }
    }

    /** Reads up to the first character that is not white space. */
    private char skipSpace() throws IOException {
        char c;
        while (" \t\r\n".indexOf(c = next()) != -1) {
        }
        return c;
    }

    /** Reads a character that must be there. */
    private char next() throws IOException {
        int c;
        // Running out of input inside any construct is an EOFException carrying the position.
        if ((c = source.read()) == -1) {
            throw new EOFException("Unexpected end of document at line "
                    + source.lineNumber + ", column " + source.columnNumber);
        }
        return (char) c;
    }

    private LocatedParseException error(String message) {
        return new LocatedParseException(message, source.lineNumber, source.columnNumber);
    }
}
