/*
 * Forwards parser creation and feature settings to a delegate factory whose namespace awareness is
 * switched on once, in the constructor.
 */
package com.fentalix.abeautifulmess;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host JVM's SAX parser made namespace-aware, as Android's is, so that svg-android sees
 * element names under Robolectric. Named by javax.xml.parsers.SAXParserFactory in surefire's
 * argLine.
 */
public class NamespaceAwareSaxFactory extends SAXParserFactory {
    /**
     * newDefaultInstance bypasses the javax.xml.parsers.SAXParserFactory property; newInstance
     * would read that property, find this class again and recurse.
     */
    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public NamespaceAwareSaxFactory() {
        mDelegate.setNamespaceAware(true);
    }

    /**
     * Parsers come from the delegate, so they carry its namespace setting; flags set on this
     * wrapper through other setters stay on the wrapper.
     */
    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return mDelegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
