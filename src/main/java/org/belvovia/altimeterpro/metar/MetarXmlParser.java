package org.belvovia.altimeterpro.metar;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a metar XML document.
 */
public class MetarXmlParser {
    private final static String TAG = MetarXmlParser.class.getSimpleName();

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Reads a tag
     * <tag-name>text body of the tag</tag-name>
     * @param parser
     * @param tagName
     * @return
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private String readTextElement(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        //Ensure we are at tag-name
        parser.require(XmlPullParser.START_TAG, ns, tagName);
        //Read out text node
        String text = readText(parser);
        //now at </tag-name>
        parser.require(XmlPullParser.END_TAG, ns, tagName);
        return text;
    }

    /**
     * Parses the <response> tag
     *
     * @param parser
     * @return
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private List<MetarRecord> readMetars(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Stays null if response has no data child; with several data children the last one wins.
        List<MetarRecord> metars = null;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "readMetars");
        }

        // Expect at least one tag called response
        parser.require(XmlPullParser.START_TAG, ns, "response");
        // Again we don't use any meta data stored in the attributes of the response tag
        int type;
        // Children are consumed up to their own end tag, so the first END_TAG seen here is
        // </response>.
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            //Only handle start tags
            if(type == XmlPullParser.START_TAG){
                String name = parser.getName();
                Log.d(TAG, name);
                //Data was a child of the response tag
                if (name.equals("data")) {
                    //Read the data
                    metars = readData(parser);
                } else {
                    //skip all other children of response
                    skip(parser);
                }
            }
        }
        return metars;
    }


    /**
     * Reads the <data> tag
     *
     * @param parser
     * @return
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private List<MetarRecord> readData(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "readData");
        }
        List<MetarRecord> metars = new ArrayList<MetarRecord>();

        //We don't use the attributes of the data tag
        parser.require(XmlPullParser.START_TAG, ns, "data");
        // Same loop shape as readMetars: it returns on </data> because every child is read or
        // skipped to its end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            //process only start tags, any other tag
            //is a child of the data tag and should be ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                //If we are not at at a start tag go back to looking for one
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the metar tag
            if (name.equals("METAR")) {
                // readMetar returns positioned on </METAR>.
                metars.add(readMetar(parser));
            } else {
                skip(parser);
            }
        }
        return metars;
    }


    /**
     * Parses the METAR tag inside the data tag.
     *
     * @param parser
     * @return
     */
    private MetarRecord readMetar(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "readMetar");
        }

        // Throws XmlPullParserException unless positioned on a METAR start tag.
        parser.require(XmlPullParser.START_TAG, ns, "METAR");

        String name = null;
        String rawtext = null;
        String observationTime = null;
        String stationId = null;

        // Absent elements leave their field null; a repeated element keeps its last value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            name = parser.getName();
            if (name.equals("raw_text")) {
                rawtext = readTextElement(parser, "raw_text");
            } else if (name.equals("observation_time")) {
                observationTime = readTextElement(parser, "observation_time");
            } else if (name.equals("station_id")) {
                stationId = readTextElement(parser, "station_id");
            }
            else {
                // Skipped so unknown children with nested tags don't end this loop early.
                skip(parser);
            }
        }

        MetarRecord metar = new MetarRecord();
        metar.observationTime = observationTime;
        metar.rawText = rawtext;
        metar.stationId = stationId;
        return metar;
    }




    /**
     * Pass in the current event of XMLPullParser should be a text node.
     * This method will advance to the next event and read the body.
     * The event will be on the end tag when it returns.
     *
     * @param parser
     * @return The text body of the current element or the empty string if there isn't any text body.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // An empty element makes next() land directly on its end tag, which is where
        // readTextElement expects to be.
        String result = "";
        //if the next event is a text node read it in.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Moves from the text onto the closing tag; a nested child instead makes the following
            // require in readTextElement throw.
            parser.nextTag();
        }
        return result;
    }


    /**
     * Skips the current element. Should be called on the start tag of the current element.
     * Skip will currently work for tags who have no element defined for them.
     * The parser will be left on the end tag.
     *
     * @throws org.xmlpull.v1.XmlPullParserException
     * @throws java.io.IOException
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // skip must start on a start tag, otherwise depth counting would end on the wrong element.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Depth starts at 1 for the current element and returns to 0 exactly on its matching end
        // tag.
        int depth = 1;
        int event;
        while (depth != 0) {
            event = parser.next();
            switch (event){
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Parses an InputStream interface the METAR objects
     *
     * @param in
     * @return
     */
    public List<MetarRecord> parse(InputStream in) throws XmlPullParserException, IOException {
        // The stream is closed even when parsing throws, so callers must not reuse it.
        try {
            XmlPullParser parser = Xml.newPullParser();
            //Set false, turn off xml namespacing
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(in, null);
            //Move the parser to the first document tag
            //Assuming that could only be the response tag.
            parser.nextTag();
            return readMetars(parser);
        } finally {
            in.close();
        }
    }


}
