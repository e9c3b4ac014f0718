// Stand-in for the maker's XML library (com.novell.xml), which is served nowhere:
// gives the parser that the servlets use.
package com.novell.xml.parser;

public class XMLParserFactory
{
    public static XMLParser newParser()
    {
        return new XMLParser();
    }
}
