/*
 * Callback pair that receives an ApiResponse on success or on error; only the success path may
 * throw parser, SAX or I/O exceptions.
 */
package com.calvevel.eqbeta.Networking;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface TaskCallback {
    void onSuccess(ApiResponse success) throws ParserConfigurationException, SAXException, IOException;
    void onError(ApiResponse error);
}
