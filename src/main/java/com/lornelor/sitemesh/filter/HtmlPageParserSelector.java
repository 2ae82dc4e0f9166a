/*
 * Page parser selector that asks the SiteMesh content processor whether a content type should be
 * parsed, and returns null from getPageParser, so it supplies no parser of its own.
 */
package com.lornelor.sitemesh.filter;

import com.opensymphony.module.sitemesh.PageParser;
import com.opensymphony.module.sitemesh.PageParserSelector;
import com.opensymphony.sitemesh.ContentProcessor;

public class HtmlPageParserSelector
        implements PageParserSelector
{

    private final ContentProcessor processor;

    public HtmlPageParserSelector(ContentProcessor processor)
    {
        this.processor = processor;
    }

    public boolean shouldParsePage(String contentType)
    {
        return processor.handles(contentType);
    }

    public PageParser getPageParser(String s)
    {
        return null;
    }
}
