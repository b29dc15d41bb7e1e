/*
 * Builds the PDF pipeline from the output end backwards, since each stage's constructor takes the
 * stage it feeds, then pushes the data file into the head of the chain, either locally or through
 * a remote connection; any other argument count prints usage and exits with status 1.
 */
package com.torberex.pxml.standardpipe.api.examples;

import com.torberex.pxml.standardpipe.api.FormatWriter;
import com.torberex.pxml.standardpipe.api.FourRpProcessor;
import com.torberex.pxml.standardpipe.api.PDFRenderer;
import com.torberex.pxml.standardpipe.api.PXMLLayouter;
import com.torberex.pxml.standardpipe.api.RemoteConnection;

/**
 * Example of the standardpipe.api library: runs a report design on an XML data file into a PDF
 * through the chain FourRpProcessor -> PXMLLayouter -> PDFRenderer -> FormatWriter. With a fourth
 * argument host:port the same job is sent through a RemoteConnection to a running
 * "StyleSheetMain -listen port" instead.
 * <p>
 * Usage: java -cp target/classes:target/lib/* com.torberex.pxml.standardpipe.api.examples.ReportToPdf
 * design.4rp data.xml output.pdf [host:port]
 */
public class ReportToPdf
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 3 && args.length != 4)
        {
            System.err.println("usage: ReportToPdf design.4rp data.xml output.pdf [host:port]");
            System.exit(1);
        }
        FormatWriter writer = new FormatWriter(args[2]);
        PDFRenderer renderer = new PDFRenderer(writer);
        PXMLLayouter layouter = new PXMLLayouter(renderer);
        FourRpProcessor processor = new FourRpProcessor(args[0], layouter);
        if (args.length == 3)
        {
            processor.consumeString(args[1]);
        }
        else
        {
            // The connection wraps the processor, so consumeString is called on the connection
            // instead of on the processor.
            RemoteConnection connection = new RemoteConnection(processor);
            // The host:port argument is split at its first colon, e.g. "localhost:4711" gives host
            // "localhost" and port 4711.
            connection.setHost(args[3].substring(0, args[3].indexOf(':')));
            connection.setPort(Integer.valueOf(args[3].substring(args[3].indexOf(':') + 1)));
            connection.consumeString(args[1]);
        }
    }
}
